/*
 * Builds the string parameter map that is filled in before formula values are computed for a
 * prepayment declaration, drawing on page-cache entries and loaded records. setBizParam copies the
 * period dates and cached keys and derives a type flag. Through addAddr it adds the project name
 * and the full administrative-division name. It then takes the taxpayer type from the org change
 * record for the period, or from the cache, and sets an individual flag from the tax main info's
 * register type. deleteSelfCache clears only the two date keys from the cache.
 */
package kd.taxc.bdtaxr.common.formula.biz.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.InitParams;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class TcvatPrepayInitParams extends InitParams {
    private static final String TYPE = "type";
    public static final String STARTDATA = "startDate";
    public static final String ENDDATA = "endDate";
    public static final String PROJECTID = "projectid";
    public static final String TAXORG = "taxorg";
    /**
     * Only the two date keys are removed by deleteSelfCache; the other cache keys read in
     * setBizParam stay in the cache.
     */
    private static final String[] deleteKey = {STARTDATA, ENDDATA};

    /**
     * 删除公式值初始化入参回调
     *
     * @param cache
     */
    @Override
    public void deleteSelfCache(IPageCache cache) {
        for (String key : deleteKey) {
            cache.remove(key);
        }
    }



    /**
     * 设置公式值计算前的初始化入参
     *
     * @param cache     缓存
     * @param type    报表类型
     * @param orgId       组织ID
     * @param startData 开始时间
     * @param endData   结束时间
     * @return 初始化入参
     */
    @Override
    public Map<String, String> setBizParam(IPageCache cache, String type, String orgId, String startData, String endData) {
        Map<String, String> param = new HashMap<>();
        param.put(STARTDATA, startData);
        param.put("declareserialno", cache.get("declareserialno"));
        param.put("prepaytype", cache.get("prepaytype"));
        param.put(ENDDATA, endData);
        param.put(PROJECTID, cache.get(PROJECTID));
        param.put(TAXORG, cache.get(TAXORG));
        // TYPE is "1" only when the cached taxpayertype equals "xgmnsr"; any other value,
        // including a missing one, gives "0".
        param.put(TYPE, ObjectUtils.notEqual(cache.get("taxpayertype"), "xgmnsr") ? "0" : "1");

        // addAddr also writes "projectname" into param when a project id is present, so that key
        // exists only in that case.
        param.put("projectAddress",addAddr(param, cache.get(PROJECTID)));
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(cache.get("taxorg"), DateUtils.stringToDate(startData), DateUtils.stringToDate(endData));
        // A change record found for taxorg within the start-to-end range takes precedence over the
        // cached taxpayertype.
        String taxPayType = dynamicObject != null ? dynamicObject.getString("taxpayertype") : cache.get("taxpayertype");
        param.put("taxmaininfo", "ybnsr".equals(taxPayType) ? "1" : "0");
        // Long.valueOf throws NumberFormatException when the cached taxorg is missing or not
        // numeric.
        DynamicObject taxMainInfo = TaxBaseDataUtils.getTaxMainInfo(Long.valueOf(cache.get(TAXORG)));
        // When no tax main info is found, the "individual" key is left out of the map.
        if (null != taxMainInfo) {
            String registerTypeNumber = taxMainInfo.getDynamicObject("registertype") != null ? taxMainInfo.getDynamicObject("registertype").getString("number") : "";
            // A missing register type gives an empty number, which falls through to "0" like any
            // number outside these four.
            if ("410".equals(registerTypeNumber) || "411".equals(registerTypeNumber) || "412".equals(registerTypeNumber) || "413".equals(registerTypeNumber)) {
                param.put("individual", "1");
            } else {
                param.put("individual", "0");
            }
        }
        return param;
    }
    private String addAddr(Map<String, String> param, String projectId) {
        // An empty or "0" project id returns an empty address without loading the project, so no
        // projectname is added.
        if (StringUtil.isEmpty(projectId)||"0".equals(projectId)){
            return "";
        }
        DynamicObject currentObj =
                BusinessDataServiceHelper.loadSingle(Long.parseLong(projectId),"tcvat_prepay_project_info");
        param.put("projectname",currentObj.getLocaleString("name").getLocaleValue());
        String fieldId = (String)currentObj.get("projectzone");
        // A blank projectzone returns an empty address, but projectname has already been put into
        // param by then.
        if (StringUtil.isBlank(fieldId)){
            return "";
        }
        DynamicObject addr = QueryServiceHelper.queryOne("bd_admindivision",
                "fullname", new QFilter("id", "=", Long.valueOf(fieldId)).toArray());
        return addr.getString("fullname");
    }

}
