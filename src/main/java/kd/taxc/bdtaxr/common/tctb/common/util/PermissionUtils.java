/*
 * Finds the organizations on which a user holds a permission item, always passing ORG_VIEW_TYPE as
 * the organization view. The overloads narrow from a form view down to an app id, an entity id and
 * a permission item id, and then to the permission service. The class also registers download
 * permission for temporary files and reads the current login organization.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 当前用户的组织权限
 */
public class PermissionUtils {

    /** 组织视图：税务组织 */
    private static final String ORG_VIEW_TYPE = "10";

    /** 权限项：查看 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 当前用户在页面所属应用、页面实体上有查看权的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // Uses the page's own entity id and PERM_ITEM_VIEW, so callers only pass the view.
        return getAllPermOrgs(view, view.getEntityId(), PERM_ITEM_VIEW);
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String permItemId) {
        // The app id comes from the view's show parameter, not from the entity.
        return getAllPermOrgs(view.getFormShowParameter().getAppId(), entityId, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityId, String permItemId) {
        // The user is always the one in the current request context.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), ORG_VIEW_TYPE, appId,
                entityId, permItemId);
    }

    /**
     * 登记临时文件的下载权限：下载时按应用、实体、权限项校验（与文件同时效）
     */
    public static void putTempFilePermissionCache(String url, String appId, String entityNum, String permItemId) {
        // The cached value joins the three parts with "|", so app "a", entity "b" and item "c" are
        // stored as "a|b|c" under the file url, with a lifetime of 5000 in the cache's own unit.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("tempfile_permission")
                .put(url, String.join("|", appId, entityNum, permItemId), 5000);
    }

    /**
     * 指定用户在应用、实体、权限项上有权的组织
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityId, String permItemId, long userId) {
        // Same query as the current-user overload, but the caller supplies the user id.
        return PermissionServiceHelper.getAllPermOrgs(userId, ORG_VIEW_TYPE, appId, entityId, permItemId);
    }

    /**
     * 当前用户的默认组织（登录组织）
     */
    public static long getDefaultOrgId() {
        // Read from the request context, so it reflects the organization of the current session.
        return RequestContext.get().getOrgId();
    }
}
