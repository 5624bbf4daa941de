/*
 * create returns one shared handler for every template id. That handler forwards all
 * createDeclareMain arguments to YbnsrServiceHelper.createYbnsr and returns its map unchanged.
 */
package kd.taxc.bdtaxr.common.declare.handler;

import java.util.Map;

import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;

/**
 * 按模板取申报表主表数据的生成方式：申报主表 tcvat_nsrxx 的数据由一般纳税人申报服务生成
 */
public class NsrDeclareServiceFactory {

    /**
     * Created once and reused; the handler keeps no fields, so sharing it across callers needs no
     * locking.
     */
    private static final NsrDeclareHandler YBNSR_HANDLER = new YbnsrDeclareHandler();

    public static NsrDeclareHandler create(Long templateId) {
        return YBNSR_HANDLER;
    }

    private static class YbnsrDeclareHandler implements NsrDeclareHandler {
        @Override
        public Map<String, String> createDeclareMain(String id, String billNo, String templateType, String orgId, String skssqq, String skssqz,
                                                     boolean isCreate, Map<String, Object> extendParams, Long templateId) {
            return YbnsrServiceHelper.createYbnsr(id, billNo, templateType, orgId, skssqq, skssqz, isCreate, extendParams, templateId);
        }
    }
}
