/*
 * Checks a declaration before it is saved, working on a flat map whose keys are segments joined by
 * '#'. The first check reads the organization's zero-declaration parameter and, when it is on,
 * tests every group tagged with the localized tax-type label. The second check finds other ccxws
 * declarations with the same organization and tax authority, and rejects the save when one of them
 * already holds a row with the same item and period. Each check returns at its first failure, so
 * the duplicate check runs only after the zero check passes; otherwise the result is OK.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 申报保存前校验
 */
public class CcxwsDeclareCheckImpl implements TaxDeclareCheckHandler{

    @Override
    public BaseResult beforeSaveCheck(Map<String, String> updateMap,Map<String, String> newDataMap, DeclareResponseModel responseModel) {

        String typevalue = ResManager.loadKDString("印花税", "CcxwsDeclareCheckImpl_0", "taxc-bdtaxr-common");
        // The response data is used only when newDataMap is null. An empty map is used as it is,
        // and the later parseLong calls on its missing entries throw NumberFormatException.
        Map<String, String> data = newDataMap;
        if (newDataMap == null) {
            data = responseModel.getData();
        }
        String orgid = data.get("tcvat_nsrxx#1#org");
        String nsrmc = data.get("tcvat_nsrxx#1#nsrmc");
        //=========零申报校验=========
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(orgid));
        // When the parameter is off, the zero check is skipped and only the duplicate check runs.
        if(zeroDeclare){
            List<String> keys = Arrays.asList("jsyj","ynse","jmse","yjse","ybse");
            // Each key whose value equals the label yields its prefix before the last '#'; for
            // example, key a#2#b gives group a#2.
            List<String> yhstypes = data.entrySet().stream().filter(e -> typevalue.equals(e.getValue()))
                    .map(e -> e.getKey().substring(0, e.getKey().lastIndexOf("#")))
                    .collect(Collectors.toList());
            for(String yhstype : yhstypes){
                // Gathers the values of that group's entries whose last segment is one of the five
                // amount names, such as a#2#ynse.
                List<String> values = data.entrySet().stream().filter(e -> e.getKey().startsWith(yhstype + "#"))
                        .filter(e -> keys.contains(e.getKey().substring(e.getKey().lastIndexOf("#")+1)))
                        .map(Map.Entry::getValue).collect(Collectors.toList());
                // The first group that holds a positive amount fails the save, and the groups
                // after it are not checked.
                if(checkZero(values)){
                    return BaseResult.fail(ResManager.loadKDString("此组织的印花税为零申报，【计税依据】【应纳税额】【减免税额】【已缴税额】【应补退税额】必须为零", "CcxwsDeclareCheckImpl_1", "taxc-bdtaxr-common"));
                }
            }
        }

        //======校验重复申报=========
        Map<String, DynamicObjectCollection> collectionMap = DataSaveService.mapToTable("tcvat_nsrxx", data, data);
        String currentSbbid = data.get("tcvat_nsrxx#1#id");
        // Leaving out the current id stops the record being saved from matching itself.
        QFilter idFilter = new QFilter("id", "!=", Long.parseLong(currentSbbid));
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        String taxauthority = data.get("tcvat_nsrxx#1#taxauthority");
        QFilter taxauthorityFilter = new QFilter("taxauthority", "=", Long.parseLong(taxauthority));
        QFilter typeFilter = new QFilter("type", "=", "ccxws");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_nsrxx", "id,datatype", new QFilter[]{idFilter,orgFilter,taxauthorityFilter,typeFilter});
        // The ids are deduplicated as strings before they go into the in filter below.
        List<String> sbbids = dynamicObjects.stream().map(s -> s.getLong("id")+"").distinct().collect(Collectors.toList());
        QFilter sbbidFilter = new QFilter("sbbid", "in", sbbids);
        DynamicObjectCollection zbhbList = collectionMap.get("tcret_ccxws_zb_hb");
        if (CollectionUtils.isNotEmpty(zbhbList)) {
            for (DynamicObject zbhb : zbhbList) {
                // 税目
                QFilter smFilter = new QFilter("sm", "=", zbhb.getString("sm"));
                // A row counts as a duplicate only when the item and both period dates match
                // exactly.
                QFilter sksssqFilter = new QFilter("startdate", "=", zbhb.getDate("startdate")).and(new QFilter("enddate", "=", zbhb.getDate("enddate")));
                boolean exists = QueryServiceHelper.exists("tcret_ccxws_zb_hb", new QFilter[]{sbbidFilter, smFilter,sksssqFilter});
                if (exists) {
                    // The tax authority is loaded only so that its name can go into the message.
                    DynamicObject taxorgan = BusinessDataServiceHelper.loadSingle(Long.parseLong(taxauthority), "bastax_taxorgan");
                    String msg = String.format(ResManager.loadKDString("已存在组织为【%1$s】、税务机关为【%2$s】、所属税期为【%3$s至%4$s】、税种为【%5$s】的相同申报数据。",
                            "CcxwsDeclareCheckImpl_2", "taxc-bdtaxr-common"), nsrmc, taxorgan.getString("name"),
                            DateUtils.format(zbhb.getDate("startdate")), DateUtils.format(zbhb.getDate("enddate")), zbhb.get("taxtype"));

                    return BaseResult.fail(msg);
                }
            }
        }

        return BaseResult.ok();
    }

    /**
     * Returns true as soon as a non-null value is greater than zero. Zero, negative and null
     * values pass, and an empty list gives false. A non-numeric string throws
     * NumberFormatException from BigDecimal.
     */
    private boolean checkZero(List<String> values) {
        for(String value : values){
            if(value == null){
              continue;
            }
            if(new BigDecimal(value).compareTo(BigDecimal.ZERO)>0){
                return true;
            }
        }
        return false;
    }
}
