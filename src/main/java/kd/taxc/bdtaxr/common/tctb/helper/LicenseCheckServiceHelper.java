/*
 * Checks whether an organization lacks the tax cloud license for an app, and shows the check's
 * message on the form when it does. A true result means not licensed. The model-based entry points
 * read the "org" field and return false when it is empty, while isOrgNotAuthorize treats a null id
 * as not licensed. All organization checks end in isOrgNotAuthorize, which calls
 * TaxcLicenseCheckDataServiceHelper.check.
 */
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/**
 * 税务云组织许可校验：返回 true 表示组织未获许可，此时向用户提示许可服务的说明
 */
public class LicenseCheckServiceHelper {

    private static final String ORG = "org";

    /**
     * 页面组织（org）的应用许可校验
     */
    public static boolean checkOrgAuth(IDataModel model, IFormView view) {
        // An empty org field returns false with no message, so the page is not blocked before an
        // org is chosen.
        DynamicObject org = (DynamicObject) model.getValue(ORG);
        if (org == null) {
            return false;
        }
        // The id is passed as text and parsed again inside check.
        return check(org.getString("id"), view, view.getFormShowParameter().getAppId());
    }

    /**
     * 页面组织（org）的应用许可校验，零申报组织同样需要许可
     */
    public static boolean checkOrgAuthNeedZero(IDataModel model, IFormView view) {
        DynamicObject org = (DynamicObject) model.getValue(ORG);
        if (org == null) {
            return false;
        }
        // Passes the long id directly together with the "zerodeclare" key.
        return isOrgNotAuthorize(org.getLong("id"), view, view.getFormShowParameter().getAppId(), "zerodeclare");
    }

    public static boolean check(String orgId, IFormView view, String appId) {
        // A blank id becomes null and so counts as not licensed; a non-numeric id makes
        // Long.valueOf throw NumberFormatException.
        return isOrgNotAuthorize(StringUtils.isBlank(orgId) ? null : Long.valueOf(orgId), view, appId, null);
    }

    /**
     * 组织是否未获应用许可；zeroDeclareParamKey 为零申报参数标识，零申报不免除许可；组织为空或不存在时没有许可
     */
    public static boolean isOrgNotAuthorize(Long orgId, IFormView view, String appId, String zeroDeclareParamKey) {
        TaxResult<Boolean> result;
        // A null org skips the remote check and builds a result with data TRUE and a localized
        // message.
        if (orgId == null) {
            result = new TaxResult<>(Boolean.TRUE);
            result.setMessage(ResManager.loadKDString("组织为空或不存在，未激活税务云许可。", "LicenseCheckServiceHelper_0", "taxc-bdtaxr-common"));
        } else {
            result = TaxcLicenseCheckDataServiceHelper.check(orgId, appId);
        }
        // Data that is null or FALSE counts as licensed.
        boolean notAuthorize = Boolean.TRUE.equals(result.getData());
        // Without a view the message is not shown, but the result is still returned.
        if (notAuthorize && view != null) {
            view.showErrorNotification(result.getMessage());
        }
        return notAuthorize;
    }

    /**
     * 性能组（智能草拟申报等购买的服务）许可
     */
    public static LicenseCheckResult checkTxftPerformGroup(String groupId) {
        // Delegates directly to the platform's performance group check and returns its result
        // unchanged.
        return LicenseServiceHelper.checkPerformGroup(groupId);
    }

    /**
     * 组织的许可是否已注销（零申报同样需要组织许可）：返回 true 表示不可操作，此时提示许可服务的说明
     */
    public static boolean checkOrgIsLogout(Long orgId, IFormView view) {
        // With no view, the app id passed on is null and no message is shown.
        return isOrgNotAuthorize(orgId, view, view == null ? null : view.getFormShowParameter().getAppId(), "zerodeclare");
    }
}
