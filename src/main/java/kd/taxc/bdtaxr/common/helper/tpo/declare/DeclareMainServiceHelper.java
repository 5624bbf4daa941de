package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;

/**
 * 申报主表变化事件：申报表保存、提交、审核等之后通知申报平台（tpo）更新申报事项信息
 */
public class DeclareMainServiceHelper {

    /**
     * @param ids          申报表id
     * @param declareMains 申报表主表数据
     * @param version      申报模型版本
     * @param operation    操作
     * @param appId        发起的应用
     * @param params       其他参数
     */
    public static void fireDeclareMainChangeEvent(List<Long> ids, List<DynamicObject> declareMains, ModelVersionEnum version,
                                                  DeclareOperationEnum operation, String appId, Map<String, Object> params) {
        DispatchServiceHelper.invokeBizService("taxc", "tpo", "DeclareMainService", "fireDeclareMainChangeEvent",
                ids, declareMains, version.getVersion(), operation.getKey(), appId, params);
    }
}
