/*
 * Combines the user's tax org permissions with tax main data to list the tax payer orgs a user may
 * see.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 组合查询：纳税主体信息（tctb_tax_main）与税务组织权限
 */
public class TaxcCombineDataServiceHelper {

    /**
     * 用户有权限的、为纳税人的纳税主体组织id
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, String appId, String entityId, String permItemId) {
        // View type 10 is the tax org view, the same one AttachmentHelper uses.
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, entityId, permItemId);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_tax_main", "orgid",
                new QFilter[]{new QFilter("taxorg.istaxpayer", "=", Boolean.TRUE)})) {
            Long orgId = row.getLong("orgid");
            // Keeps an org if the user has permission on every org or on this one; the contains
            // check drops duplicates and keeps first-seen order.
            if ((perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(orgId)) && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new TaxResult<>(orgIds);
    }
}
