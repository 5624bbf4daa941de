/*
 * Gatekeeping checks for tax-organization forms, plus helpers that pick a default tax organization
 * and map accounting organizations to tax organizations. Most check methods return true when the
 * operation must be blocked and false when every check passes. They run their steps in a fixed
 * order: organization permission, license, organization enabled, taxpayer authorization, then tax
 * category enabled. Each stops at the first failure and usually shows an error notification on the
 * given view. Several steps are delegated to the remote OrgCheckService through
 * DispatchServiceHelper, which returns either a map with "code" and "failInfo" entries or a plain
 * value; searchCheck is the one check with the inverse result (true means passed).
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;

/**
 * Stateless static utility; the only field is a constant entity name, so all methods can be called
 * concurrently without shared mutable state.
 */
public class OrgCheckUtil {


    /**
     * Entity whose metadata getTaxOrgInfo uses to build an in-memory carrier object holding only
     * the resolved "taxorg" id.
     */
    private static final String TCTB_ORG_TAKEDATA = "tctb_org_takedata";

    /**
     * taxc 检查用户是否有运营组织权限、License，以及组织是否启用
     * @param view
     * @param orgId
     * @param appid
     * @param entityid
     */
    public static boolean checkById(IFormView view, String orgId, String appid, String entityid) {
        // 判断是否有运营组织权限，以及组织是否启用
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(
                TreeUtils.convertParam("id", orgId));

        // The permission item string passed here differs from the one used in checkByElseForm and
        // setDefaultOrg; it is passed through to PermissionUtils as-is.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(appid, entityid, "4715a0df000000ac");
        // Blocks unless the user has all-org permission or the org id is in the permitted set;
        // Long.parseLong means a non-numeric orgId throws NumberFormatException here.
        if (!hasPermOrgResult.hasAllOrgPerm()
                && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。",
                                    "OrgCheckUtil_0",
                                    "taxc-bdtaxr-common", new Object[0]),
                            org.get(0).getString("name")));
            // Returning true means "stop"; callers treat any true result from these checks as a
            // reason to abort the operation.
            return true;
        }

        // 检查License
        if (LicenseCheckServiceHelper.check(orgId, view, appid)) {
            // LicenseCheckServiceHelper.check follows the same convention, returning true when the
            // license is missing; its notification is shown through the view it receives.
            return true;
        }

        // 组织是否启用
        if (OrgCheckUtil.orgEnable(view, org, true)) {
            return true;
        }

        // False only after permission, license and org-enabled checks have all passed; this
        // variant checks neither taxpayer authorization nor tax categories.
        return false;
    }

    /**
     * taxc 检查用户是否有运营组织权限，以及是否纳税信息
     *
     * @param view
     * @param orgId
     * @param appid
     * @param entityid
     */
    public static boolean checkByElseForm(IFormView view, String orgId, String appid, String categoryType,
                                          String entityid) {
        // 判断是否有运营组织权限，以及组织是否启用
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(
                TreeUtils.convertParam("id", orgId));

        // An empty id or "0" is treated as "no org selected", so the user sees the generic
        // not-found message instead of a permission error.
        if (EmptyCheckUtils.isEmpty(orgId) || Objects.equals("0", orgId)) {
            view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。",
                    "OrgCheckUtil_1", "taxc-bdtaxr-common", new Object[0]));
            return true;
        }

        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(appid, entityid, "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()
                && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。",
                                    "OrgCheckUtil_0",
                                    "taxc-bdtaxr-common", new Object[0]),
                            org.get(0).getString("name")));
            return true;
        }

        // 检查License
        if (LicenseCheckServiceHelper.check(orgId, view, appid)) {
            return true;
        }

        // 组织是否启用
        if (OrgCheckUtil.orgEnable(view, org, true)) {
            return true;
        }

        // 是否纳税人授权信息
        if (OrgCheckUtil.isTaxPayerAuth(view, orgId, true)) {
            return true;
        }

        // 税种是否启用
        if (null != categoryType) {// 表单未填写税种 不检查

            // Display name for the category, used only inside the not-enabled message.
            String categoryent = getCategoryentName(categoryType);
            // 企业所得税其他应用未启用时
            QFilter qFilter = null;
            // For the TCRET app no tax-type condition is built, so qFilter stays null in the
            // filter array; every other app restricts the query to the category entry whose
            // taxtype equals categoryType.
            if(!TaxAppEnum.TCRET.getAppid().equalsIgnoreCase(appid)) {
                qFilter = new QFilter("categoryentryentity.taxtype", "=", categoryType);
            }
            // Restricts tctb_tax_main rows to the taxation system whose id is
            // TaxationsysMappingEnum.CHN.
            QFilter taxationsys=new QFilter("taxationsys","=",TaxationsysMappingEnum.CHN.getId());
            DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_main",
                    "orgid.name,"
                            + "categoryentryentity.taxpayertype,"
                            + "categoryentryentity.enable", new QFilter[]{
                            new QFilter("orgid", "=", Long.parseLong(orgId)), qFilter,taxationsys});
            // No matching tax-main row means the taxpayer information for this org and category
            // has not been set up, which blocks the operation.
            if (list.size() <= 0) {
                view.showErrorNotification(ResManager.loadKDString("请完善纳税主体信息。",
                        "OrgCheckUtil_3", "taxc-bdtaxr-common", new Object[0]));
                return true;
            }
            // Only the first returned row is inspected; if several category entries match, the
            // others are ignored.
            DynamicObject dy = list.get(0);

            // The enable flag is read as a string, and only the exact value "0" counts as
            // disabled; null or any other value passes.
            if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                view.showErrorNotification(
                        String.format(ResManager.loadKDString("“%1$s”组织%2$s税种尚未启用。",
                                        "OrgCheckUtil_2",
                                        "taxc-bdtaxr-common", new Object[0]),
                                dy.getString("orgid.name"), categoryent));
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the permitted-org rows to their "id" values and delegates to the List overload; an
     * empty collection returns null without calling the service.
     */
    public static Long setDefaultOrg(IFormView getView,Long orgid, DynamicObjectCollection permOrgs) {
        if(permOrgs.isEmpty()){
            return null;
        }
     return    setDefaultOrg(getView,orgid, permOrgs.stream().map(p->p.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * Picks a default from the orgs the user may use as taxpayer orgs under the given app and
     * entity: the requested orgid if it is in that list, otherwise the first entry, otherwise
     * null.
     */
    public static Long setDefaultOrg(Long orgid,Long userId,IFormView view) {
        String entityid = view.getEntityId();
        String appid = view.getFormShowParameter().getAppId();
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId, appid, entityid, "47150e89000000ac");
        if(taxResult.isSuccess()){
            List<Long> data = taxResult.getData();
            // Example: orgid 100 with data [200, 100] returns 100; with data [200, 300] it returns
            // 200; with data [] it returns null.
            if(data.contains(orgid)){
                return orgid;
            }

            if(data.size()>0){
                return data.get(0);
            }
            return null;
        }
        // On a failed lookup the service message is shown and null is returned, the same value as
        // an empty list, so callers cannot tell the two cases apart by the result alone.
        view.showErrorNotification(taxResult.getMessage());
        return null;
    }
        /**
         * 设置默认税务组织
         *
         * @param view
         * @param orgId 当前组织
         * @param orgList 有权限的组织
         * @return
         */
    public static Long setDefaultOrg(IFormView view, Long orgId, List<Long> orgList) {

        // Null or empty lists short-circuit to null without a remote call.
        if(CollectionUtils.isEmpty(orgList)){
            return  null;
        }

        // The remote setDefaultOrg decides the org; it returns a map whose "orgid" holds the
        // chosen id or is empty, in which case "failInfo" carries the message.
        Map<String, Object> map = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "taxc", "tctb", "OrgCheckService", "setDefaultOrg",
                new Object[]{orgId, orgList});
        // ObjectUtils.isEmpty treats a missing key and a null value alike, so either one leads to
        // the failure branch.
        if (org.apache.commons.lang3.ObjectUtils.isEmpty(map.get("orgid"))) {
            // The view may be null for callers that only want the id; the message is then dropped
            // silently.
            if (view != null) {
                view.showErrorNotification((String) map.get("failInfo"));
            }

            return null;
        }
        return (Long) map.get("orgid");
    }

    /**
     * Convenience overload that resolves the user's permitted orgs from the view before running
     * the full check.
     */
    public static boolean check(IFormView view, String orgId, String appid, String categoryType) {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        return check(view,orgId,appid,categoryType,hasPermOrgResult);
    }

    /**
     * Full check for a form with a known tax category; the caller supplies the permission result
     * so it can be computed once and reused across repeated checks.
     */
    public static boolean check(IFormView view, String orgId, String appid, String categoryType,
                                HasPermOrgResult hasPermOrgResult) {
        DynamicObjectCollection org = TreeUtils
                .queryOrgListByCondition(TreeUtils.convertParam("id", orgId));

        if (EmptyCheckUtils.isEmpty(orgId) || Objects.equals("0", orgId)) {
            view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。",
                    "OrgCheckUtil_1", "taxc-bdtaxr-common", new Object[0]));
            return true;
        }

        // 判断是否有运营组织权限，以及组织是否启用
        String entityId = view.getEntityId();
        // Forms with this entity id skip the organization permission check entirely; the later
        // license, enable, authorization and category checks still run.
        boolean isNoPermView = "rdesd_hzb_gx_declare".equalsIgnoreCase(entityId);
        if (!isNoPermView && !hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
            // The name defaults to an empty string so the message still formats when the bos_org
            // row is missing.
            String orgname = "";

            // This overload reads the org name straight from bos_org rather than from the earlier
            // tree query result.
            DynamicObject bosorg = QueryServiceHelper.queryOne("bos_org", "name",
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId))});
            if (bosorg != null) {
                orgname = bosorg.getString("name");
            }
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。",
                                    "OrgCheckUtil_0",
                                    "taxc-bdtaxr-common", new Object[0]),
                            orgname));
            return true;
        }

        // 检查License
        if (LicenseCheckServiceHelper.check(orgId, view, appid)) {
            return true;
        }

        // 组织是否启用
        if (OrgCheckUtil.orgEnable(view, org, true)) {
            return true;
        }

        // 是否纳税人授权信息
        if (OrgCheckUtil.isTaxPayerAuth(view, orgId, true)) {
            return true;
        }

        // 税种是否启用
        if (null != categoryType) {// 表单未填写税种 不检查

            String categoryent = getCategoryentName(categoryType);
            // 企业所得税其他应用未启用时
            QFilter qFilter = null;
            // When categoryType equals the TCRET app's category code the method returns false
            // (passes) here, before any tax-main query.
            if(TaxAppEnum.TCRET.getCategoryCode().equals(categoryType)) {
                return false;
            }
            qFilter = new QFilter("categoryentryentity.taxtype", "=", categoryType);
            QFilter taxationsys=new QFilter("taxationsys","=",TaxationsysMappingEnum.CHN.getId());
            DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_main",
                    "orgid.name,"
                            + "categoryentryentity.taxpayertype,"
                            + "categoryentryentity.enable", new QFilter[]{
                            new QFilter("orgid", "=", Long.parseLong(orgId)),qFilter,taxationsys});
            if (list.size() <= 0) {
                view.showErrorNotification(ResManager.loadKDString("请完善纳税主体信息。",
                        "OrgCheckUtil_3", "taxc-bdtaxr-common", new Object[0]));
                return true;
            }
            DynamicObject dy = list.get(0);

            if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                view.showErrorNotification(
                        String.format(ResManager.loadKDString("“%s”组织%2$s税种尚未启用。",
                                        "OrgCheckUtil_4",
                                        "taxc-bdtaxr-common", new Object[0]),
                                dy.getString("orgid.name"), categoryent));
                return true;
            }
        }
        return false;
    }

    /**
     * Variant where categoryType filters the tax-main entry and taxType picks both the display
     * name and the extra fcs or cztdsys flag check.
     */
    public static boolean check(IFormView view, String orgId, String appid, String categoryType,
                                String taxType) {
        DynamicObjectCollection org = TreeUtils
                .queryOrgListByCondition(TreeUtils.convertParam("id", orgId));

        if (EmptyCheckUtils.isEmpty(orgId) || Objects.equals("0", orgId)) {
            view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。",
                    "OrgCheckUtil_1", "taxc-bdtaxr-common", new Object[0]));
            return true;
        }

        // 判断是否有运营组织权限，以及组织是否启用
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        if (!hasPermOrgResult.hasAllOrgPerm()
                && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。",
                                    "OrgCheckUtil_0",
                                    "taxc-bdtaxr-common", new Object[0]),
                            org.get(0).getString("name")));
            return true;
        }

        // 检查License
        if (LicenseCheckServiceHelper.check(orgId, view, appid)) {
            return true;
        }

        // 组织是否启用
        if (OrgCheckUtil.orgEnable(view, org, true)) {
            return true;
        }

        // 是否纳税人授权信息
        if (OrgCheckUtil.isTaxPayerAuth(view, orgId, true)) {
            return true;
        }

        // 税种是否启用
        if (null != categoryType) {// 表单未填写税种 不检查

            // The name is derived from taxType, not from categoryType, so the message names the
            // specific tax even when the category entry is shared.
            String categoryent = getCategoryentName(taxType);

            QFilter taxTypeFilter = new QFilter("categoryentryentity.taxtype", "=", categoryType);
            QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
            QFilter taxationsys=new QFilter("taxationsys","=",TaxationsysMappingEnum.CHN.getId());
            // Also fetches the fcsenable and cztdsysenable columns, which are read below only when
            // taxType is "fcs" or "cztdsys".
            DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_main",
                    "orgid.name,"
                            + "categoryentryentity.taxpayertype,"
                            + "categoryentryentity.enable," + "categoryentryentity.fcsenable,"
                            + "categoryentryentity.cztdsysenable", new QFilter[]{orgFilter,
                            taxTypeFilter,taxationsys});
            if (list.size() <= 0) {
                view.showErrorNotification(ResManager.loadKDString(
                        "请先在基础设置-纳税主体信息中完善纳税主体信息。",
                        "OrgCheckUtil_5", "taxc-bdtaxr-common", new Object[0]));
                return true;
            }
            DynamicObject dy = list.get(0);

            // The general enable flag is checked first; a row that passes it can still be blocked
            // by the tax-specific flag below.
            if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                view.showErrorNotification(
                        String.format(ResManager.loadKDString("“%s”组织%2$s税种尚未启用。",
                                        "OrgCheckUtil_4",
                                        "taxc-bdtaxr-common", new Object[0]),
                                dy.getString("orgid.name"), categoryent));
                return true;
            }
            // For "fcs", a fcsenable value of exactly "5" blocks with the same not-enabled
            // message; other values pass.
            if ("fcs".equals(taxType)) {
                if (Objects.equals("5", dy.getString("categoryentryentity.fcsenable"))) {
                    view.showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("“%s”组织%2$s税种尚未启用。",
                                            "OrgCheckUtil_4",
                                            "taxc-bdtaxr-common", new Object[0]),
                                    dy.getString("orgid.name"), categoryent));
                    return true;
                }
            }
            // For "cztdsys", a cztdsysenable value of exactly "6" blocks; the two flags are
            // independent, so each taxType reads only its own column.
            if ("cztdsys".equals(taxType)) {
                if (Objects.equals("6", dy.getString("categoryentryentity.cztdsysenable"))) {
                    view.showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("“%s”组织%2$s税种尚未启用。",
                                            "OrgCheckUtil_4",
                                            "taxc-bdtaxr-common", new Object[0]),
                                    dy.getString("orgid.name"), categoryent));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a category code to its localized display name; switching on a String means a null
     * categoryType throws NullPointerException, so callers test for null first.
     */
    public static String getCategoryentName(String categoryType) {
        String categoryentName;
        switch (categoryType) {
            case "qysds" :
                categoryentName = ResManager.loadKDString("企业所得税",
                        "OrgCheckUtil_6",
                        "taxc-bdtaxr-common", new Object[0]);
                break;
            case "yhs" :
                categoryentName = ResManager.loadKDString("印花税",
                        "OrgCheckUtil_7",
                        "taxc-bdtaxr-common", new Object[0]);
                break;
            case "cztdsys" :
                categoryentName = ResManager.loadKDString("城镇土地使用税",
                        "OrgCheckUtil_9",
                        "taxc-bdtaxr-common", new Object[0]);
                break;
            case "fcs" :
                categoryentName = ResManager.loadKDString("房产税",
                        "OrgCheckUtil_8",
                        "taxc-bdtaxr-common", new Object[0]);
                break;
            // The combined "fcscztdsys" code shares the property-tax resource key and text with
            // "fcs".
            case "fcscztdsys" :
                categoryentName = ResManager.loadKDString("房产税",
                        "OrgCheckUtil_8",
                        "taxc-bdtaxr-common", new Object[0]);
                break;
            case "fjsf" :
                categoryentName = ResManager.loadKDString("附加税",
                        "OrgCheckUtil_10",
                        "taxc-bdtaxr-common", new Object[0]);
                break;
            // "zzs" and "tcvat" both resolve to the VAT name through case fall-through.
            case "zzs" :
            case "tcvat" :
                categoryentName = ResManager.loadKDString("增值税",
                        "OrgCheckUtil_11",
                        "taxc-bdtaxr-common", new Object[0]);
                break;
            case "xfs" :
                categoryentName = ResManager.loadKDString("消费税",
                        "OrgCheckUtil_12",
                        "taxc-bdtaxr-common", new Object[0]);
                break;
            case "szys" :
                categoryentName = ResManager.loadKDString("水资源税",
                    "OrgCheckUtil_13",
                    "taxc-bdtaxr-common", new Object[0]);
                break;
            case "qtsf" :
                categoryentName = ResManager.loadKDString("其他税费",
                    "OrgCheckUtil_14",
                    "taxc-bdtaxr-common", new Object[0]);
                break;
            case "hjbhs" :
                categoryentName = ResManager.loadKDString("环境保护税",
                    "OrgCheckUtil_15",
                    "taxc-bdtaxr-common", new Object[0]);
                break;
            case "ccs" :
                categoryentName = ResManager.loadKDString("车船税",
                    "OrgCheckUtil_16",
                    "taxc-bdtaxr-common", new Object[0]);
                break;
            // Any code not listed returns the literal string "xxxx" instead of throwing.
            default :
                categoryentName = "xxxx";
        }

        return categoryentName;
    }

    /**
     * 页面树检查组织权限、License、组织是否启用以及税种是否启用，通过时返回true
     *
     * @return
     */
    public static boolean searchCheck(TreeNode node, IFormView view, boolean needErrorMsg) {

        // The tree node id is the org id as a string and must parse as a long for the permission
        // test below.
        String orgId = node.getId();

        DynamicObjectCollection org =
                TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));

        // 判断是否有权限
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        if (!hasPermOrgResult.hasAllOrgPerm()
                && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
            // needErrorMsg only controls whether notifications appear; the pass/fail result is
            // identical either way.
            if (needErrorMsg) {
                view.showErrorNotification(
                        String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。",
                                        "OrgCheckUtil_0",
                                        "taxc-bdtaxr-common", new Object[0]),
                                org.get(0).getString("name")));
            }
            return false;
        }
        String appid = view.getFormShowParameter().getAppId();
        TaxAppEnum taxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        // If the form's app id maps to no TaxAppEnum, the org passes right after the permission
        // check, with no license, enable or category checks.
        if(null == taxEnum) {
            return true;
        }
        // 检查License
        if (needErrorMsg) {
            if (LicenseCheckServiceHelper.check(orgId, view, taxEnum.getAppid())) {
                return false;
            }
        } else {
            // A null view is passed when messages are suppressed, so the license helper has
            // nowhere to show its notification.
            if (LicenseCheckServiceHelper.check(orgId, null, taxEnum.getAppid())) {
                return false;
            }
        }
        // 组织是否启用
        if (OrgCheckUtil.orgEnable(view, org,needErrorMsg)) {
            return false;
        }
        // 税种是否启用
        if (null != taxEnum.getCategoryCode()) {// 表单未填写税种 不检查

            // 企业所得税其他应用未启用时
            QFilter qFilter = null;
            if(!TaxAppEnum.TCRET.getAppid().equalsIgnoreCase(appid)) {
                qFilter = new QFilter("categoryentryentity.taxtype", "=", taxEnum.getCategoryCode());
            }
            QFilter taxationsys=new QFilter("taxationsys","=",TaxationsysMappingEnum.CHN.getId());
            // Also selects taxorg.istaxpayer under the alias isentity, which this method does not
            // read.
            DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_main",
                    "orgid.name,taxorg.istaxpayer as isentity,"
                            + "categoryentryentity.taxpayertype,"
                            + "categoryentryentity.enable", new QFilter[]{
                            new QFilter("orgid", "=", Long.parseLong(orgId)), qFilter,taxationsys});
            if (list.size() <= 0) {
                if (needErrorMsg) {
                    view.showErrorNotification(ResManager.loadKDString("请完善纳税主体信息。",
                        "OrgCheckUtil_3", "taxc-bdtaxr-common", new Object[0]));
                }
                return false;
            }
            DynamicObject dy = list.get(0);

            // The message uses the app enum's name rather than getCategoryentName, unlike the
            // other category checks.
            if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                if (needErrorMsg) {
                    view.showErrorNotification(
                            String.format(ResManager.loadKDString("“%1$s”组织%2$s税种尚未启用。",
                                    "OrgCheckUtil_2", "taxc-bdtaxr-common", new Object[0]),
                                    dy.getString("orgid.name"), taxEnum.getName()));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 根据appid检查license
     *
     * @return
     */
    public static boolean licenseCheckByAppid(TreeNode node, String appid) {
        // The node id is handed to the remote service as a string, and the Boolean result is
        // unboxed; a null reply would throw NullPointerException.
        String orgId = node.getId();
        return (Boolean) (DispatchServiceHelper.invokeBizService("taxc", "tctb",
            "OrgCheckService",
            "licenseCheckByAppid", new Object[]{orgId, appid}));
    }

    /**
     * 不检查License权限
     */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appid,
                                              String categoryType) {
        // Defaults needErrorMsg to true so every failure is reported on the view.
        return withoutLicenseCheck(view,orgId,appid,categoryType,true);
    }

    /**
     * 不检查License权限
     */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appid,
                                              String categoryType , boolean needErrorMsg) {
        // Order of steps: permission and org enabled, tax-main record approved, taxpayer
        // authorization, tax category enabled; the license check is the one step left out, and the
        // first failing step wins.
        if (checkOrgAndEnable(view, orgId, needErrorMsg)) {
            return true;
        }

        // 是否维护基础资料（纳税信息）
        if (OrgCheckUtil.checkTaxcMainEnable(view, orgId, needErrorMsg)) {
            return true;
        }

        // 是否纳税人授权信息
        if (OrgCheckUtil.isTaxPayerAuth(view, orgId,needErrorMsg)) {
            return true;
        }

        // 税种是否启用
        if (OrgCheckUtil.taxCategoryEnable(orgId, view, appid, categoryType, needErrorMsg)) {// 表单未填写税种 不检查
            return true;
        }

        return false;
    }

    /**
     * 检查是否维护基础资料（纳税信息）
     */
    public static boolean checkTaxcMainEnable(IFormView view, String orgId, boolean needErrorMsg) {
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        // The service result's data is cast to a primitive boolean, so a null payload would throw
        // NullPointerException rather than count as "not approved".
        boolean taxcMainEnable = (boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgId)).getData();
        // The message names the org from the tree query, so that query must find the org for the
        // notification to format.
        if (!taxcMainEnable) {
            if (needErrorMsg) {
                view.showErrorNotification(
                        String.format(ResManager.loadKDString("税务组织“%s”纳税主体信息未审核，无法执行当前操作。",
                                        "OrgCheckUtil_18",
                                        "taxc-bdtaxr-common", new Object[0]),
                                org.get(0).getString("name")));
            }
            return true;
        }
        return false;
    }

    /**
     * 检查是否有权限，以及组织是否启用
     * @param view
     * @param orgId
     */
    public static boolean checkOrgAndEnable(IFormView view, String orgId) {
        // Shows error messages by default; use the three-argument form to suppress them.
        return checkOrgAndEnable(view, orgId, true);
    }

    /**
     * 检查是否有权限，以及组织是否启用
     * @param view
     * @param orgId
     * @param needErrorMsg
     */
    public static boolean checkOrgAndEnable(IFormView view, String orgId, boolean needErrorMsg) {
        // The org rows are queried once and shared by the permission and enable checks.
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        // 是否组织权限
        if (OrgCheckUtil.orgAuth(orgId, view, org, needErrorMsg)) {
            return true;
        }
        // 组织是否启用
        if (OrgCheckUtil.orgEnable(view, org, needErrorMsg)) {
            return true;
        }
        return false;
    }

    /**
     * 是否纳税人授权信息
     * @param view
     * @param orgId
     */
    public static boolean isTaxPayerAuth(IFormView view, String orgId , boolean needErrorMsg) {
        // The entity id is what the remote service uses to decide which authorization rule
        // applies.
        String entityName = view.getEntityId();
        // A list view reports its own list entity id, so the bill form it lists is used instead,
        // keeping authorization consistent between list and bill pages.
        if(view instanceof ListView){
            entityName = ((ListView)view).getBillFormId();
        }
        // needErrorMsg is also sent to the service, so the service may skip building failInfo when
        // no message is wanted.
        Map<String, String > map = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc",
                "tctb", "OrgCheckService", "isTaxPayerAuth",
                new Object[]{orgId, entityName,needErrorMsg});
        // A "code" of "true" (case-insensitive) from the service means the org failed
        // authorization; a missing code or any other value means it passed.
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            if (needErrorMsg && null != view) {
                view.showErrorNotification(map.get("failInfo"));
            }
            return true;
        }
        return false;
    }

    /**
     * 判断是否有组织权限
     * @param orgId
     * @param view
     * @param org
     */
    public static boolean orgAuth(String orgId, IFormView view, DynamicObjectCollection org) {
        return orgAuth(orgId, view, org, true);
    }
    /**
     * 判断是否有组织权限
     * @param orgId
     * @param view
     * @param org
     */
    public static boolean orgAuth(String orgId, IFormView view, DynamicObjectCollection org , boolean needErrorMsg) {
            // Permission is re-read from the view on every call; callers that check many orgs
            // repeat this lookup each time.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
            if (!hasPermOrgResult.hasAllOrgPerm()
                    && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
                if (needErrorMsg) {
                    view.showErrorNotification(String.format(
                            ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。",
                                    "OrgCheckUtil_0", "taxc-bdtaxr-common", new Object[0]),
                            org.get(0).getString("name")));
                }
                return true;
            }
        return false;
    }

    /**
     * 组织是否启用
     * @param view
     * @param org
     */
    public static boolean orgEnable(IFormView view, DynamicObjectCollection org, boolean needErrorMsg) {
        // An empty or null org collection returns false (not blocked), so an unknown org id passes
        // this step without a remote call.
        if (null == org || org.isEmpty()) {
            return false;
        }

        // Only the first row's id is sent; the service decides whether that org is enabled.
        Map<String, String > map = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc",
                "tctb", "OrgCheckService", "orgEnable",
                new Object[]{org.get(0).getLong("id"), needErrorMsg});

        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            if (needErrorMsg && null != view) {
                view.showErrorNotification(map.get("failInfo"));
            }
            return true;
        }
        return false;
    }

    /**
     * 组织是否启用
     * @param view
     * @param orgId
     */
    public static boolean orgEnable(IFormView view, Long orgId, boolean needErrorMsg) {
        // Same remote check as the collection overload, but it takes the id directly and does no
        // empty-input guard, so a null orgId goes to the service unchanged.
        Map<String, String > map = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc",
                "tctb", "OrgCheckService", "orgEnable",
                new Object[]{orgId, needErrorMsg});

        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            if (needErrorMsg && null != view) {
                view.showErrorNotification(map.get("failInfo"));
            }
            return true;
        }
        return false;
    }


    /**
     * 税种是否启用
     * @param orgId
     * @param view
     * @param appid
     * @param categoryType
     * @param needErrorMsg
     */
    public static boolean taxCategoryEnable(String orgId, IFormView view, String appid, String categoryType, boolean needErrorMsg) {
        // A null categoryType means the form has no tax category, and the method reports "enabled"
        // (false) without querying.
        if (null != categoryType) {// 表单未填写税种 不检查

            String categoryent = getCategoryentName(categoryType);

            // Property tax and urban land use tax share one combined category entry, so the query
            // looks up that combined entry while categoryType itself still drives the name and
            // flag checks.
            String category = getCategory(categoryType);
            QFilter qFilter = new QFilter("categoryentryentity.taxtype", "=", category);
            QFilter taxationsys=new QFilter("taxationsys","=",TaxationsysMappingEnum.CHN.getId());
            // Selects maincompany too, which is not read below; only name, enable and the two
            // tax-specific flags drive the result.
            DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_main",
                    "orgid.name,"+
                            "maincompany,"+
                            "categoryentryentity.taxpayertype,"
                            + "categoryentryentity.enable," + "categoryentryentity.fcsenable,"
                            + "categoryentryentity.cztdsysenable", new QFilter[]{
                            new QFilter("orgid", "=", Long.parseLong(orgId)), qFilter,
                            taxationsys});
            if (list.size() <= 0) {
                if (needErrorMsg) {
                    view.showErrorNotification(ResManager.loadKDString(
                        "请先在基础设置-税务组织管理-纳税主体信息中完善纳税主体信息。",
                        "OrgCheckUtil_17", "taxc-bdtaxr-common", new Object[0]));
                }
                // A missing tax-main row counts as not enabled and blocks, with the message
                // pointing to where taxpayer information is maintained.
                return true;
            }
            DynamicObject dy = list.get(0);

            if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                if (needErrorMsg) {
                    view.showErrorNotification(
                            String.format(ResManager.loadKDString("“%1$s”组织%2$s税种尚未启用。",
                                    "OrgCheckUtil_2", "taxc-bdtaxr-common", new Object[0]),
                                    dy.getString("orgid.name"), categoryent));
                }
                return true;
            }
            // Example: categoryType "fcs" queries the "fcscztdsys" entry, passes the general
            // enable check, then blocks only if fcsenable equals "5".
            if ("fcs".equals(categoryType)) {
                if (Objects.equals("5", dy.getString("categoryentryentity.fcsenable"))) {
                    if (needErrorMsg) {
                        view.showErrorNotification(
                                String.format(
                                        ResManager.loadKDString("“%s”组织%2$s税种尚未启用。",
                                                "OrgCheckUtil_4",
                                                "taxc-bdtaxr-common", new Object[0]),
                                        dy.getString("orgid.name"), categoryent));
                    }
                    return true;
                }
            }
            // Example: categoryType "cztdsys" queries the same combined entry but checks
            // cztdsysenable against "6"; the fcsenable value is ignored.
            if ("cztdsys".equals(categoryType)) {
                if (Objects.equals("6", dy.getString("categoryentryentity.cztdsysenable"))) {
                    if (needErrorMsg) {
                        view.showErrorNotification(
                                String.format(
                                        ResManager.loadKDString("“%s”组织%2$s税种尚未启用。",
                                                "OrgCheckUtil_4",
                                                "taxc-bdtaxr-common", new Object[0]),
                                        dy.getString("orgid.name"), categoryent));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns "fcscztdsys" for "fcs" and "cztdsys" and the input unchanged otherwise, including
     * null.
     */
    private static String getCategory(String categoryType) {
        String cate = categoryType;
        if ("fcs".equals(categoryType)) {
            cate = "fcscztdsys";
            return cate;
        }
        if ("cztdsys".equals(categoryType)) {
            cate = "fcscztdsys";
            return cate;
        }
        return cate;
    }


    /**
     * Returns the surcharge ("fjsf") category row only when it exists and its enable value is not
     * exactly "0"; both the missing and the disabled case return null.
     */
    public static DynamicObject getFJSFCategory(Long orgid) {
        // 查询附加税税种信息，未启用时返回null
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(orgid, "fjsf");
        if(category == null || Objects.equals("0", category.getString("enable"))){
            return null;
        }

        return category;
    }
    /**
     * 增加 默认查找有税务权限得引用
     * @param view
     * @param orgField
     * @return
     */
    public static String findTaxOrg(IFormView view, String orgField, IPageCache pageCache) {
        // The org of the current request is preferred when it passes; otherwise the first passing
        // org in query order is returned.
        Long unitOrgId = RequestContext.get().getOrgId();
        TreeNode treeNode = new TreeNode();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(view);

        // The true flag is passed to TreeUtils.queryOrgListHasPermission unchanged, and the
        // resulting list is cached as JSON under "orgList" for later use by the page, even when it
        // is empty.
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
        pageCache.put("orgList", SerializationUtils.toJsonString(col));
        if(!CollectionUtils.isEmpty(col)) {
            List<Long> orgids = new ArrayList<>(10);
            for (DynamicObject obj : col) {
                Long orgid = obj.getLong("id");
                // One TreeNode is reused for every candidate by resetting its id; searchCheck
                // reads only the id, so reuse does not mix state between orgs.
                treeNode.setId(String.valueOf(orgid));
                // Runs the full searchCheck quietly (no notifications) for each org until the
                // request org is found or the list ends, which may mean many remote calls for
                // large lists.
                if(searchCheck(treeNode, view,false)){
                    orgids.add(orgid);
                    if(unitOrgId.equals(orgid)){
                        return String.valueOf(orgid);
                    }
                }
            }
            // Only orgs that passed searchCheck are collected, so a list full of failing orgs
            // returns null.
            if(EmptyCheckUtils.isNotEmpty(orgids)){
                return String.valueOf(orgids.get(0));
            }
        }

        return null;
    }

    /**
     * 增加 默认查找有税务权限得引用
     * @param view
     * @return
     */
    public static String findTaxOrg(IFormView view, IPageCache pageCache) {
        // Unlike the overload above, this picks a single candidate first and runs searchCheck only
        // on it, so it can return null even when another permitted org would pass.
        Long unitOrgId = RequestContext.get().getOrgId();
        TreeNode treeNode = new TreeNode();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(view);

        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
        pageCache.put("orgList", SerializationUtils.toJsonString(col));
        if(!CollectionUtils.isEmpty(col)) {

            // Uses the request org if it appears in the permitted list.
            for (DynamicObject obj : col) {
                if(unitOrgId.equals(obj.getLong("id"))){
                    treeNode.setId(String.valueOf(unitOrgId));
                    break;
                }
            }
            // If the request org was not found, the first permitted org becomes the candidate.
            if(treeNode.getId().length()==0){
                treeNode.setId(String.valueOf(col.get(0).getString("id")));
            }

            // The candidate is returned only if searchCheck passes; a failing candidate yields
            // null with no fallback to other orgs.
            return searchCheck(treeNode, view,false) ? treeNode.getId() : null;
        }else{
            // Only the empty-list case shows a notification here; a candidate that fails
            // searchCheck returns null silently because messages are suppressed.
            view.showErrorNotification(
                    ResManager.loadKDString("未找到可用的税务组织。",
                            "OrgCheckUtil_1", "taxc-bdtaxr-common", new Object[0]));
        }

        return null;
    }

    public static boolean checkRelation(Long accountOrg,Date startDate ,Date endDate ){
        // The remote service's result is cast to a primitive boolean, so a null reply would throw
        // NullPointerException.
        return  (boolean) (DispatchServiceHelper.invokeBizService("taxc", "tctb",
            "OrgCheckService",
            "checkRelation",new Object[]{accountOrg,startDate,endDate}));
    }


    public static DynamicObject getTaxOrgInfo(Long accountOrg,Date startDate ,Date endDate) {
        // The date-range form looks up the relation by startDate only; endDate does not affect the
        // result.
        return getTaxOrgInfo(accountOrg,  startDate);
    }

    public static DynamicObject getTaxOrgInfo(Long accountOrg,Date startDate) {
        // The helper returns the tax orgs linked to the accounting org on the given date; only the
        // first is kept.
        List<Long> taxOrgByAccountingOrg = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(accountOrg, startDate);
        if (taxOrgByAccountingOrg.size() == 0) {
            return null;
        }
        // The returned object is built in memory from entity metadata and is not loaded from the
        // database; only its "taxorg" property is set, holding the id.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(TCTB_ORG_TAKEDATA);
        DynamicObject orgStructure = new DynamicObject(dataEntityType);
        orgStructure.set("taxorg", taxOrgByAccountingOrg.get(0));
        return orgStructure;
    }

    public static DynamicObject getTaxOrgNsrxx(Long accountOrg,Date startDate ,Date endDate,String appid) {
        // Resolves the tax org first; null here means no relation exists for that date and no
        // category lookup is made.
        DynamicObject taxOrg = OrgCheckUtil.getTaxOrgInfo(accountOrg, startDate,endDate);
        if (null == taxOrg) {
            return null;
        }
        // The app id must map to a TaxAppEnum; an unknown appid gives null and the next line would
        // then throw NullPointerException.
        TaxAppEnum taxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(taxOrg.getLong("taxorg"), taxEnum.getCategoryCode());
        return category;
    }
    /**
     * 是否是纳税人
     * @param orgid
     * @return
     */
    public static boolean isTaxPayer(Long orgid){
        // An org counts as a taxpayer when bastax_taxorg has any row with that org and istaxpayer
        // set to true.
        QFilter qFilter = new QFilter("istaxpayer", "=", Boolean.TRUE);
        QFilter qFilter2 = new QFilter("org", "=", orgid);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[]{qFilter, qFilter2});
        return EmptyCheckUtils.isNotEmpty(dynamicObjects);
    }

    /**
     * 校验当前用户是否购买智能草拟申报服务
     */
    public static boolean draftLicenseCheck(IFormView view,String orgId, String appId,
                                            String type) {
        // The license group id is fixed here, so the result is the same for every org, app and
        // type argument.
        String draftAppId = "tcdrs";
        LicenseCheckResult result = LicenseCheckServiceHelper.checkTxftPerformGroup(draftAppId);
        Boolean hasLicense = result.getHasLicense();
        if(!hasLicense){
            view.showErrorNotification(result.getMsg());
        };
        // Returns true (blocked) when the license group is missing, matching the other checks'
        // convention.
        return !hasLicense;
    }

    /**
     * 校验当前用户是否可进行零申报
     */
    public static boolean zeroDeclareCheck(IFormView view,String orgId, String appId,
                                           String type) {
        // Both checks are evaluated before combining, so withoutLicenseCheck always runs and may
        // show its own notifications even when the org is already reported as logged out.
        boolean isLogout = LicenseCheckServiceHelper.checkOrgIsLogout(Long.parseLong(orgId), view);
        boolean isEnable = OrgCheckUtil.withoutLicenseCheck(view, orgId, appId, type);
        // Zero declaration is blocked (true) if the org is reported as logged out or if any of the
        // non-license checks fails.
        return isLogout || isEnable;
    }


    public static List<Long> hasPermOrgList(HasPermOrgResult hasPermOrgs){
       // Users without all-org permission get the explicit permitted list unchanged.
       List<Long> hasPermOrgList =  hasPermOrgs.getHasPermOrgs();
        if(hasPermOrgs.hasAllOrgPerm()){
            // With all-org permission the explicit list may not name every org, so it is replaced
            // by every org id from TreeUtils.getOrgLists; if that lookup is empty, the original
            // list is kept.
            DynamicObjectCollection orgLists= TreeUtils.getOrgLists();
            if(orgLists.isEmpty()){
                return hasPermOrgList;
            }
           hasPermOrgList = orgLists.stream()
                    .map(p->p.getLong("id")).collect(Collectors.toList());

        }
        return hasPermOrgList;
    }

}
