package kd.taxc.bdtaxr.common.declare.handler;

import java.util.Map;

/**
 * 申报表主表（纳税人信息）数据的生成
 */
public interface NsrDeclareHandler {

    /**
     * 生成申报表主表数据：实体#行号#字段 到值；isCreate 时为新建的申报表
     */
    Map<String, String> createDeclareMain(String id, String billNo, String templateType, String orgId, String skssqq, String skssqz,
                                          boolean isCreate, Map<String, Object> extendParams, Long templateId);
}
