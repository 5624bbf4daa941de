/*
 * Builds tax organization collections from OrgService results and turns TreeNode lists into the
 * tree control, keeping its state in the page cache. The remote calls return lists of maps, which
 * toCollection wraps as DynamicObjects of an ad hoc type, and queryOrgListHasPermission filters
 * the full list by permission and status. build wires the nodes by parent id and caches the roots
 * as JSON under TREE_NODES. checkFirstNode then focuses the first root and records its id under
 * CHECKED_NODE.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 税务组织列表与组织树（经 tctb OrgService 取数），以及页面缓存的存取
 */
public class TreeUtils {

    /**
     * Page cache key for the JSON of the root nodes written by build.
     */
    private static final String TREE_NODES = "treeNodes";
    /**
     * Page cache key for the id of the node focused by checkFirstNode.
     */
    private static final String CHECKED_NODE = "checkedNodeId";
    /**
     * Status value compared against each org's "status" field when only enabled orgs are wanted.
     */
    private static final String ENABLE = "1";

    /**
     * 单个条件：字段 => [值]
     */
    public static Map<String, List<Object>> convertParam(String key, Object value) {
        // Returns a new map whose list holds exactly the one value, for example "id" => [5]; that
        // list is the unmodifiable kind from Collections.singletonList.
        Map<String, List<Object>> param = new HashMap<>(2);
        param.put(key, Collections.singletonList(value));
        return param;
    }

    /**
     * 多值条件加入条件map
     */
    public static Map<String, List<Object>> convertParam(String key, List<?> values, Map<String, List<Object>> param) {
        // The values go into a new list, so later changes to the caller's list do not reach the
        // map; an existing entry for the key is replaced, and the same map is returned so calls
        // can be chained.
        param.put(key, new ArrayList<>(values));
        return param;
    }

    /**
     * 按条件查询税务组织（id、number、name、parentid、longnumber、status）
     */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> param) {
        // The condition map is sent as the single argument to the tctb OrgService method, and the
        // returned rows are cast to maps of field name to value.
        return toCollection((List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", "tctb",
                "OrgService", "queryOrgListByCondition", new Object[]{param}));
    }

    /**
     * 全部税务组织
     */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection getOrgLists() {
        // Fetches every tax organization with no arguments; permission filtering is done by the
        // caller.
        return toCollection((List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", "tctb",
                "OrgService", "getOrgLists", new Object[]{}));
    }

    /**
     * 有权限的税务组织，onlyEnable 时只取已启用的
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult hasPermOrgResult, boolean onlyEnable) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject org : getOrgLists()) {
            // An all-org grant skips the id lookup; otherwise the org's id must be in the
            // permitted set.
            boolean perm = hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(org.getLong("id"));
            // With onlyEnable false every permitted org is kept; with it true the status must also
            // equal "1".
            if (perm && (!onlyEnable || ENABLE.equals(org.getString("status")))) {
                result.add(org);
            }
        }
        return result;
    }

    /**
     * 按 parentid 组装节点为树，放入树控件，并缓存节点
     */
    public static void build(TreeView treeView, List<TreeNode> nodeList, IPageCache pageCache, boolean isOpened) {
        // Every node is indexed before any wiring, so a child listed before its parent still finds
        // it; when two nodes share an id, the later one wins in the index.
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        nodeList.forEach(n -> byId.put(n.getId(), n));
        List<TreeNode> roots = new ArrayList<>();
        // Children are cleared first so that calling build again on the same nodes does not add
        // each child twice.
        for (TreeNode node : nodeList) {
            node.setChildren(null);
        }
        for (TreeNode node : nodeList) {
            node.setIsOpened(isOpened);
            TreeNode parent = byId.get(node.getParentid());
            // A node whose parent id is not in the list, or that points at itself, becomes a root.
            // For example, A with parent "0" and B with parent A yield one root A that has child
            // B.
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        // Existing nodes are removed so the control shows only this build's roots.
        treeView.deleteAllNodes();
        treeView.addNodes(roots);
        // The roots are serialized with their nested children, so the cache holds the whole tree.
        pageCache.put(TREE_NODES, JSON.toJSONString(roots));
    }

    /**
     * 选中树的第一个节点
     */
    public static void checkFirstNode(IPageCache pageCache, TreeView treeView) {
        // Only the first root is focused; an empty tree changes neither the control nor the cache.
        List<TreeNode> roots = treeView.getNodes();
        if (!roots.isEmpty()) {
            treeView.focusNode(roots.get(0));
            pageCache.put(CHECKED_NODE, roots.get(0).getId());
        }
    }

    public static <T> T getCache(IPageCache pageCache, String key, Class<T> clazz) {
        String value = pageCache.get(key);
        // A missing key returns null; otherwise the stored JSON is parsed into the requested
        // class.
        return value == null ? null : JSON.parseObject(value, clazz);
    }

    public static void putCache(IPageCache pageCache, String key, Object value) {
        pageCache.put(key, JSON.toJSONString(value));
    }

    private static DynamicObjectCollection toCollection(List<Map<String, Object>> rows) {
        // Each call creates a fresh type named bastax_taxorg, and every returned row becomes one
        // object of it.
        DynamicObjectType type = new DynamicObjectType("bastax_taxorg");
        DynamicObjectCollection collection = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            // Every key of the row map is set on the object under the same name.
            row.forEach(obj::set);
            collection.add(obj);
        }
        return collection;
    }
}
