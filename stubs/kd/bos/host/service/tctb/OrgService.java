// Replacement of the tax-base app's (tctb) OrgService, answering from the store: the tax orgs are the rows of
// bastax_taxorg (org, istaxpayer, status "1" enabled), named and numbered by their bos_org row (parent, longnumber);
// org groups are the rows of tctb_org_group_latest (OrgUtils.FORM_ORG_GROUP), a member's collecting org in its orgrow.
package kd.bos.host.service.tctb;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;

public class OrgService {

    /** One row per tax org: id, number, name, parentid, longnumber, status, istaxpayer. */
    public static List<Map<String, Object>> getOrgLists() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject taxOrg : Store.rows("bastax_taxorg")) {
            Object orgId = idOf(taxOrg.get("org"));
            DynamicObject org = Store.byId("bos_org", orgId);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", String.valueOf(orgId));
            row.put("number", org == null ? null : org.getString("number"));
            row.put("name", org == null ? null : org.getString("name"));
            Object parent = org == null ? null : idOf(org.get("parent"));
            row.put("parentid", parent == null ? "0" : String.valueOf(parent));
            row.put("longnumber", org == null || org.get("longnumber") == null ? row.get("number") : org.getString("longnumber"));
            row.put("status", taxOrg.getString("status"));
            row.put("istaxpayer", taxOrg.getBoolean("istaxpayer"));
            rows.add(row);
        }
        return rows;
    }

    /** The tax orgs whose fields hold one of the given values (field name to accepted values). */
    public static List<Map<String, Object>> queryOrgListByCondition(Map<String, List<Object>> condition) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : getOrgLists()) {
            boolean fit = true;
            for (Map.Entry<String, List<Object>> c : condition.entrySet()) {
                Set<String> accepted = new LinkedHashSet<>();
                c.getValue().forEach(v -> accepted.add(String.valueOf(v)));
                fit = fit && accepted.contains(String.valueOf(row.get(c.getKey())));
            }
            if (fit) {
                rows.add(row);
            }
        }
        return rows;
    }

    public static String getOrgNameById(String orgid) {
        DynamicObject org = Store.byId("bos_org", orgid);
        return org == null ? null : org.getString("name");
    }

    public static String getOrgStatusById(String orgid) {
        for (Map<String, Object> row : getOrgLists()) {
            if (String.valueOf(row.get("id")).equals(orgid)) {
                return (String) row.get("status");
            }
        }
        return null;
    }

    /** The given org ids together with the tax orgs in the given status. */
    public static List<Long> mergeOrgIds(List<Long> idList, String status) {
        Set<Long> ids = new LinkedHashSet<>(idList);
        for (Map<String, Object> row : getOrgLists()) {
            if (status.equals(row.get("status"))) {
                ids.add(Long.valueOf(String.valueOf(row.get("id"))));
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * The id of the org that collects the given member org in an approved org group (status "2") of the tax type and
     * summary org type (shareid) in force over the period; null when the org is in no such group.
     */
    public static String queryOrgGroupDetailForAggregator(String type, String shareid, String orgid, Date startdate, Date enddate) {
        DynamicObject row = QueryServiceHelper.queryOne(OrgUtils.FORM_ORG_GROUP, "orgrow.collectorg as collectorg", new QFilter[]{
                new QFilter("status", "=", "2"), new QFilter("taxtype", "=", type), new QFilter("summaryorgtype", "=", shareid),
                new QFilter("orgrow.orgid", "=", Long.valueOf(orgid)), new QFilter("effectdate", "<=", startdate),
                QFilter.isNull("invaliddate").or(new QFilter("invaliddate", ">=", enddate))});
        return row == null ? null : row.getString("collectorg");
    }

    /** The tree nodes (JSON) of the tax orgs the current user may work on. */
    public static String getAllPermNodes(String appNumber, String entityId, String type) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10",
                appNumber, entityId, "47150e89000000ac");
        List<TreeNode> nodes = new ArrayList<>();
        for (Map<String, Object> row : getOrgLists()) {
            Long id = Long.valueOf(String.valueOf(row.get("id")));
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id)) {
                TreeNode node = new TreeNode();
                node.setId(String.valueOf(id));
                node.setParentid((String) row.get("parentid"));
                node.setText((String) row.get("name"));
                node.setType(type);
                nodes.add(node);
            }
        }
        return JSON.toJSONString(nodes);
    }

    static Object idOf(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }
}
