/*
 * Builds the read-only page request for a saved declaration and stores it as JSON under the page
 * parameter declareRequestData. The identity, organization, type and period are copied from the
 * declaration record into a DeclareRequestModel before serialization.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 打开申报表页面的参数
 */
public class DeclareCustomParamsHelper {

    /**
     * 已申报的申报表以只读方式打开：页面参数 declareRequestData 为该申报表的请求模型
     *
     * @param declare      申报表（tcvat_nsrxx）
     * @param customParams 页面参数
     */
    public static void setDeclareRequestData(DynamicObject declare, Map<String, Object> customParams) {
        // With no declaration, customParams is left unchanged.
        if (declare == null) {
            return;
        }
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(declare.getLong("id"));
        requestModel.setBillNo(declare.getString("billno"));
        Object org = declare.get("org");
        // org may be loaded either as a referenced object or as a bare id, and both give the
        // organization id.
        requestModel.setOrgId(org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : declare.getLong("org"));
        requestModel.setTemplateType(declare.getString("type"));
        // Dates are written with DateUtils.format's default pattern.
        requestModel.setSkssqq(DateUtils.format((Date) declare.get("skssqq")));
        requestModel.setSkssqz(DateUtils.format((Date) declare.get("skssqz")));
        // templateid is read only when the declaration's type has that property; otherwise the
        // model's template id stays null.
        if (declare.containsProperty("templateid")) {
            requestModel.setTemplateId(declare.getLong("templateid"));
        }
        // The "read" operation with refresh false asks the page to show the saved values instead
        // of recomputing them.
        requestModel.setOperation("read");
        requestModel.setRefresh(false);
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
    }
}
