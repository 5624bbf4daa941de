/*
 * Builds the text parameter map that formula calculation reads for a declaration request. It
 * starts from a copy of the request's business parameters, then the fixed organization, period,
 * template type and declaration id values override any business entries with the same names.
 */
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * 申报表公式计算的业务参数：默认为请求的组织、所属期间、模板类型、申报表id及页面带入的业务参数，各模板类型按需扩展
 */
public class DefaultInitParams {

    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        // A null business map is replaced in the request itself, so the request is changed as a
        // side effect.
        if (requestModel.getBusinessMap() == null) {
            requestModel.setBusinessMap(new HashMap<>(8));
        }
        // The copy keeps the later puts out of the request's own map.
        Map<String, String> param = new HashMap<>(requestModel.getBusinessMap());
        // A null orgId is written as the text "null".
        param.put("orgid", String.valueOf(requestModel.getOrgId()));
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        param.put("templatetype", requestModel.getTemplateType());
        // id is added only for a saved declaration, so callers can tell a new declaration by its
        // absence.
        if (requestModel.getId() != null) {
            param.put("id", String.valueOf(requestModel.getId()));
        }
        return param;
    }
}
