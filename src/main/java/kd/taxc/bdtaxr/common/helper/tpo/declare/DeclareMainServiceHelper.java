/*
 * Sends declaration main record changes to a remote business service by dispatching the record
 * ids, the records, the model version's code and the operation's key. The two model-specific entry
 * points share one private helper. That helper skips empty input, collects each record's id in
 * array order, and always sends bdtaxr as the calling app with null extra parameters.
 */
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
        // The call goes through DispatchServiceHelper.invokeBizService to the tpo app's
        // DeclareMainService. The enums are reduced to getVersion and getKey before dispatch, so a
        // null version or operation throws here.
        DispatchServiceHelper.invokeBizService("taxc", "tpo", "DeclareMainService", "fireDeclareMainChangeEvent",
                ids, declareMains, version.getVersion(), operation.getKey(), appId, params);
    }

    /**
     * 二级申报模型（tcvat_nsrxx）的申报表变化
     */
    public static void fireModel2DeclareMainChangeEvent(DynamicObject[] declareMains, DeclareOperationEnum operation) {
        fireModelEvent(declareMains, ModelVersionEnum.MODEL2, operation);
    }

    /**
     * 三级申报模型（tpo_declare_main_tsc/tsd 等）的申报表变化
     */
    public static void fireModel3DeclareMainChangeEvent(DynamicObject[] declareMains, DeclareOperationEnum operation) {
        fireModelEvent(declareMains, ModelVersionEnum.MODEL3, operation);
    }

    private static void fireModelEvent(DynamicObject[] declareMains, ModelVersionEnum version, DeclareOperationEnum operation) {
        // A null or empty array, or a null operation, returns silently, so no remote call is made
        // when there is nothing to report.
        if (declareMains == null || declareMains.length == 0 || operation == null) {
            return;
        }
        // The ids keep the array's order, so ids.get(i) belongs to declareMains[i]; each id is
        // read from the record's id property.
        List<Long> ids = Arrays.stream(declareMains).map(d -> d.getLong("id")).collect(Collectors.toList());
        fireDeclareMainChangeEvent(ids, Arrays.asList(declareMains), version, operation, "bdtaxr", null);
    }
}
