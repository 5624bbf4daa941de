/*
 * Applies the same row filter as the common import base, but the licence decision also takes a
 * zero-declaration parameter key. save checks each row through validBillData, which resolves the
 * row's org number to an id and calls checkOrg with getAppId and getZeroDeclareKey. A row that
 * gets a message is logged as failed and removed, and the remaining rows go to the inherited save.
 * Unlike the common version, the failure text is a fixed localised message naming the org number
 * rather than one returned by the check.
 */
package kd.taxc.bdtaxr.common.license.plugin.zerodeclare;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * ProjectName: bdtaxr<p>
 * Description: 组织许可校验（含零申报），引入基类插件
 */
public abstract class AbstractLicenseCheckBatchImportPlugin extends BatchImportPlugin {

    public abstract String getAppId();

    /**
     * Subclasses may override this to point the helper at a different parameter key; otherwise
     * this default is used.
     */
    public String getZeroDeclareKey(){
        return "zerodeclare";
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            StringBuilder message = new StringBuilder();
            ImportBillData data = it.next();
            validBillData(data, message);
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
        if (orgJsonObject == null) {
            return;
        }
        String orgNumber = orgJsonObject.getString("number") != null ? orgJsonObject.getString("number") : "";
        checkOrg(orgNumber,queryOrgId(orgNumber),message,getAppId(), getZeroDeclareKey());
    }

    private static void checkOrg(String orgNumber, Long orgid, StringBuilder message, String appid,String zeroDeclareParamKey) {
        // The second argument is always null here; a true result means the org is not authorised
        // and adds the message.
        boolean notAuthorize = LicenseCheckServiceHelper.isOrgNotAuthorize(orgid, null, appid, zeroDeclareParamKey);
        if(notAuthorize) {
            // The org number is passed as the argument for the %s in the localised template, so an
            // empty number gives a message with no org in it.
            message.append(ResManager.loadKDString("%s组织未激活税务云许可。", "AbstractLicenseCheckBatchImportPlugin_1", "taxc-bdtaxr-common", orgNumber));
        }
    }

    private static Long queryOrgId(String orgNumber){
        // The cast assumes the helper's data is a Long; any other type throws ClassCastException.
        return (Long) TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
    }
}
