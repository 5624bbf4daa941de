/*
 * Guards the filling-in of a declaration: nsrxxReviewed throws a localized KDBizException unless
 * the tax-subject check for the org returns data equal to TRUE.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 纳税人信息校验
 */
public class NsrxxValidatorUtils {

    /**
     * 组织须有已审核且可用的纳税主体信息，否则不能填报
     *
     * @param orgId 组织id
     */
    public static void nsrxxReviewed(Long orgId) {
        TaxResult<Boolean> result = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
        // A null result, null data or FALSE all fail; only Boolean.TRUE lets the caller go on.
        if (result == null || !Boolean.TRUE.equals(result.getData())) {
            throw new KDBizException(ResManager.loadKDString("纳税主体信息未审核或不可用，请先审核纳税主体信息。", "NsrxxValidatorUtils_0", "taxc-bdtaxr-common"));
        }
    }
}
