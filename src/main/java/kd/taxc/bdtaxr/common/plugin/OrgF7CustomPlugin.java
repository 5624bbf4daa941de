/*
 * List plugin that narrows an organization picker to the organizations the current user holds
 * permission for. It does this by adding an id-in filter in setFilter.
 */
package kd.taxc.bdtaxr.common.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

/**
 * 组织F7列表插件（由 OrgUtils 按类名注册在增值税规则页面的组织F7上）：只列出当前用户在增值税应用有权限的组织
 */
public class OrgF7CustomPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        // When the user has permission on all organizations, no filter is added and the list is
        // left unrestricted.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            e.getQFilters().add(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
        }
    }
}
