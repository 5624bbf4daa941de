/*
 * Filters the rows of a batch import by organisation licence before they are saved. save runs
 * validBillData on each row with a fresh message buffer. validBillData reads the row's org number
 * and hands it to checkOrg, which resolves it to an id through queryOrgId and asks the licence
 * helper about it for the app id a subclass supplies through getAppId. A row whose buffer ends up
 * non-blank is logged as failed and dropped, and only the remaining rows go on to the inherited
 * save.
 */
package kd.taxc.bdtaxr.common.license.plugin.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/**
 * ProjectName: bdtaxr<p>
 * Description: 组织许可校验，引入基类插件
 */
public abstract class AbstractLicenseCheckBatchImportPlugin extends BatchImportPlugin {

    public abstract String getAppId();

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // An explicit iterator is needed because rows are removed during the walk; removing
        // through the list itself would break the loop.
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            StringBuilder message = new StringBuilder();
            ImportBillData data = it.next();
            validBillData(data,message);
            if (StringUtils.isNotBlank(message.toString())) {
                logger.log(data.getStartIndex(), message.toString()).fail();
                it.remove();
            }
        }
        return super.save(rowdatas, logger);
    }

    public void validBillData(ImportBillData importBillData,StringBuilder message){
        JSONObject data = importBillData.getData();
        JSONObject orgJsonObject = data.getJSONObject("org");
        if(orgJsonObject == null){
            return;
        }
        // A missing number becomes an empty string and is still checked, while a row with no org
        // object at all passes without a check.
        String orgNumber = orgJsonObject.getString("number") != null? orgJsonObject.getString("number") : "";
        checkOrg(orgNumber,message,getAppId());
    }

    public static void checkOrg(String orgNumber,StringBuilder message,String appId){
        checkOrg(orgNumber,queryOrgId(orgNumber),message,appId);
    }

    public static void checkOrg(String orgNumber,Long orgid,StringBuilder message,String appId){
        // The check's message is appended only when its data is Boolean.TRUE; a null result or any
        // other data leaves the row accepted. A null id becomes the text "null", so parseLong
        // throws NumberFormatException.
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgid)), appId);
        if(result!=null && Boolean.TRUE.equals(result.getData())) {
            message.append(result.getMessage());
        }
    }

    private static Long queryOrgId(String orgNumber){
        // The cast assumes the helper's data is a Long; any other type throws ClassCastException.
        return (Long) TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
    }
}
