/*
 * Checks an org's license for an app and turns the answer into a TaxResult.
 */
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税务云组织许可校验：数据为 true 表示组织未获该应用许可，提示信息为许可服务的说明
 */
public class TaxcLicenseCheckDataServiceHelper {

    public static TaxResult<Boolean> check(Long orgId, String appId) {
        LicenseCheckResult license = LicenseServiceHelper.checkOrgLicense(orgId, appId);
        // Anything other than an explicit true, including null, counts as not licensed.
        boolean notAuthorize = !Boolean.TRUE.equals(license.getHasLicense());
        TaxResult<Boolean> result = new TaxResult<>(notAuthorize);
        if (notAuthorize) {
            // The license message is attached only when the org is not licensed, so a licensed
            // result carries no message.
            result.setMessage(license.getMsg());
        }
        return result;
    }
}
