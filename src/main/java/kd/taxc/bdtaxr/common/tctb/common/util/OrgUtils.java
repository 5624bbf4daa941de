/*
 * Static helpers for tax organizations. They read organization groups from FORM_ORG_GROUP,
 * filtered by tax type, status, approval, declaration code and a validity window, and they turn
 * organization rows into TreeNode lists or nested trees for tree views. They also add filters to
 * F7 organization pickers. Many lookups are remote OrgService calls made through
 * DispatchServiceHelper, which return JSON strings or lists that are converted locally. Other
 * lookups query entities directly. The nested-tree path runs from getAllOrgByViewId to
 * getOrgTreeMap and buildOrgTree, which build a parent-to-children index, then to createTreeNode
 * for the root, and then to createChildNodes and buildTreeNode, which attach and sort children.
 * Shared static state is the Chinese-locale collator, the entity-name constants and the two
 * form-number sets.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class OrgUtils {
	
	/**
	 * Collator for the Chinese locale. sortTreeNode uses it to order sibling nodes by display text
	 * under that locale's collation rules instead of by raw char values, and one instance serves
	 * every caller.
	 */
	private static Comparator<Object> CHINA_COMPARATOR = Collator.getInstance(Locale.CHINA);

    //判断组织申报方式是否正确
    public static Boolean checkOrgDeclaration(Long orgid, Date startDate,Date endDate,String declaration) {
        // Answers only whether a matching row exists. The conditions are group status "2",
        // summaryorgtype "1", the organization on an orgrow entry, tax type "zzs", an orgrow
        // declaration equal to the argument, and a validity window that covers the whole period.
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter summaryorgtype = new QFilter("summaryorgtype","=","1");
        QFilter q1 = new QFilter("orgrow.orgid","=",orgid);
        QFilter q2 = new QFilter("taxtype","=","zzs");
        QFilter q3 = new QFilter("orgrow.declaration","=",declaration);
        // The group must be effective on or before startDate and still valid at endDate. A null
        // invaliddate counts as open-ended, so it passes the second condition.
        QFilter q4 = new QFilter(FIELD_EFFECTDATE, "<=", startDate);
        QFilter q5 = new QFilter(FIELD_INVALIDDATE, "is null", null).or(new QFilter(FIELD_INVALIDDATE, ">=", endDate));
        // The primitive boolean from exists is boxed into the Boolean return type.
        return QueryServiceHelper.exists(FORM_ORG_GROUP,
                new QFilter[]{statusFilter, summaryorgtype,q1,q2,q3,q4,q5});
    }

    /**
     * Returns the declaration code on the organization's orgrow in an approved group (status "2",
     * billstatus "C") for the tax type, valid across the period. queryOne yields at most one row,
     * so when several rows match, only one of them supplies the answer.
     */
    public static String getOrgGroupDeclaration(Long orgid,String taxtype, Date startDate, Date endDate) {
        QFilter q1 = new QFilter("status", "=", "2");
        QFilter q2 = new QFilter("orgrow.orgid","=", orgid);
        QFilter q3 = new QFilter("taxtype","=", taxtype);
        QFilter q4 = new QFilter(FIELD_EFFECTDATE, "<=", startDate);
        QFilter q5 = new QFilter(FIELD_INVALIDDATE, "is null", null).or(new QFilter(FIELD_INVALIDDATE, ">=", endDate));
        QFilter q7 = new QFilter("billstatus", "=", "C");
        DynamicObject object = QueryServiceHelper.queryOne(FORM_ORG_GROUP,
                "orgrow.declaration as declaration",
                new QFilter[]{q1,q2,q3,q4,q5,q7});
        if(object != null) {
            return object.getString("declaration");
        }
        // Fallback code when the organization is in no matching group.
        return "1";
    }

    /**
     * Batch form of the lookup above, run as one query for a list of organizations. Organizations
     * with no matching group are absent from the map rather than mapped to "1", so callers need
     * their own default. When an organization appears on several matching rows, the last row read
     * wins because put overwrites.
     */
    public static Map<Long, String> getOrgGroupDeclaration(List<Long> orgList,String  taxtype, Date  startDate, Date  endDate) {
        QFilter q1 = new QFilter("status", "=", "2");
        QFilter q2 = new QFilter("orgrow.orgid", "in",orgList);
        QFilter q3 = new QFilter("taxtype", "=", taxtype);
        QFilter q4 = new QFilter(FIELD_EFFECTDATE, "<=", startDate);
        QFilter q5 = new QFilter(FIELD_INVALIDDATE, "is null", null).or(new QFilter(FIELD_INVALIDDATE, ">=", endDate));
        QFilter q6 = new QFilter("status", "=", "2");
        QFilter q7 = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection collection = QueryServiceHelper.query(FORM_ORG_GROUP,
                "orgrow.orgid as orgid,"+
                "orgrow.declaration as declaration",
                new QFilter[]{q1,q2,q3,q4,q5,q7});

        Map<Long,String> declarationMap = new HashMap<>(collection.size());
        for (DynamicObject object : collection){
            declarationMap.put(object.getLong("orgid"),object.getString("declaration"));
        }
        return declarationMap;
    }

    /**
     * Lists the organizations on orgrow rows whose collectorg equals the given id, for the tax
     * type and period. The id is compared as its string form. Unlike getAuditOrgGroupDetails,
     * billstatus is not checked, so groups in any bill status are included.
     */
    public static List<Long> getOrgGroupDetails(Long collectedOrgId,String taxtype, Date startDate, Date endDate) {
        QFilter q1 = new QFilter("status", "=", "2");
        QFilter q2 = new QFilter("orgrow.collectorg", "=", String.valueOf(collectedOrgId));
        QFilter q3 = new QFilter("taxtype", "=", taxtype);
        QFilter q4 = new QFilter(FIELD_EFFECTDATE, "<=", startDate);
        QFilter q5 = new QFilter(FIELD_INVALIDDATE, "is null", null).or(new QFilter(FIELD_INVALIDDATE, ">=", endDate));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(FORM_ORG_GROUP,
                "orgrow.orgid as orgid",
                new QFilter[]{q1,q2,q3,q4,q5});
        return dynamicObjects.stream().map(d -> d.getLong("orgid")).collect(Collectors.toList());
    }

    /**
     * Same query as getOrgGroupDetails with the extra requirement billstatus "C". The ids come
     * back in query order and can repeat if an organization sits in several matching groups.
     */
    public static List<Long> getAuditOrgGroupDetails(Long collectedOrgId,String taxtype, Date  startDate, Date  endDate) {
        QFilter q1 = new QFilter("status", "=", "2");
        QFilter q2 = new QFilter("orgrow.collectorg", "=", String.valueOf(collectedOrgId));
        QFilter q3 = new QFilter("taxtype", "=", taxtype);
        QFilter q4 = new QFilter(FIELD_EFFECTDATE, "<=", startDate);
        QFilter q5 = new QFilter(FIELD_INVALIDDATE, "is null", null).or(new QFilter(FIELD_INVALIDDATE, ">=", endDate));
        QFilter q7 = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(FORM_ORG_GROUP,
                "orgrow.orgid as orgid",
                new QFilter[]{q1,q2,q3,q4,q5,q7});
        return dynamicObjects.stream().map(d -> d.getLong("orgid")).collect(Collectors.toList());
    }

    /**
     * Narrows orgIds to those found on an orgrow with declaration "3" in an approved group valid
     * for the period. The result follows query order, not input order. An id not on such a row is
     * dropped, and an id on several matching rows can appear more than once.
     */
    public static List<Long> filterOrgGroupSubOrg(List<Long> orgIds,String taxtype, Date  startDate, Date  endDate){
        QFilter q0 = new QFilter("orgrow.declaration","=","3");
        QFilter q1 = new QFilter("orgrow.orgid", "in",orgIds);
        QFilter q2 = new QFilter("taxtype", "=", taxtype);
        QFilter q3 = new QFilter("status", "=", "2");
        QFilter q4 = new QFilter(FIELD_EFFECTDATE, "<=", startDate);
        QFilter q5 = new QFilter(FIELD_INVALIDDATE, "is null", null).or(new QFilter(FIELD_INVALIDDATE, ">=", endDate));
        QFilter q7 = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(FORM_ORG_GROUP,
                "orgrow.orgid as orgid",
                new QFilter[]{q0,q1,q2,q3,q4,q5,q7});
        return dynamicObjects.stream().map(d -> d.getLong("orgid")).collect(Collectors.toList());
    }
    
    /**
     * Loads the whole approved "zzs" group record that contains the organization and is valid for
     * the period. The returned object carries the group's full orgrow collection, not only the row
     * for orgid, and getfzybqyMessage relies on this to find the other rows. When nothing matches,
     * the caller receives null.
     */
    public static DynamicObject getOrgDeclarePlan(Long orgid, Date startDate,Date endDate) {
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter q1 = new QFilter("orgrow.orgid","=",orgid);
        QFilter q2 = new QFilter("taxtype","=","zzs");
        QFilter q4 = new QFilter(FIELD_EFFECTDATE, "<=", startDate);
        QFilter q5 = new QFilter(FIELD_INVALIDDATE, "is null", null).or(new QFilter(FIELD_INVALIDDATE, ">=", endDate));
        QFilter q7 = new QFilter("billstatus", "=", "C");
        return BusinessDataServiceHelper.loadSingle(FORM_ORG_GROUP,
                "id, summaryorgtype,prelevyrate, summaryway,orgrow.levelname,orgrow.orgid,orgrow.orgname,orgrow.declaration,orgrow.parentid,orgrow.collectorg,orgrow.issuesbb",
                new QFilter[]{statusFilter, q1,q2,q4,q5,q7});
    }
    
    /**
     * 汇总申报时，若当前组织为被汇总组织，追加提示信息
     * @param type
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param message
     * @return
     */
	public static StringBuilder getfzybqyMessage(String type,String orgid, String skssqq, String skssqz,StringBuilder message) {
		// Only the type "zzsybnsr_ybhz" can add a hint. Every other type returns the builder
		// untouched.
		if(!"zzsybnsr_ybhz".equals(type)){
			return message;
		}
		// orgid must parse as a Long, and both period strings must be in a form
		// DateUtils.stringToDate accepts. A non-numeric orgid throws NumberFormatException before
		// any query runs.
		DynamicObject orgDeclarePlan=OrgUtils.getOrgDeclarePlan(Long.valueOf(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
		if(null==orgDeclarePlan){
			return message;
		}
		// One pass over every row of the group. The row whose organization id equals orgid
		// supplies the current declaration and name. Any row with declaration "2" supplies
		// hzOrgName, and when several rows have "2", the last one wins.
		DynamicObjectCollection orgrow = orgDeclarePlan.getDynamicObjectCollection("orgrow");
		String declareType=null;
        String hzOrgName="";
        String currentOrgName="";
		for (DynamicObject object : orgrow) {
			// orgid on a loaded row is a referenced organization object, so its id is read through
			// getDynamicObject and compared with the string argument.
			if(orgid.equals(object.getDynamicObject("orgid").getString("id"))){
				declareType=object.getString("declaration");
				currentOrgName=object.getString("orgname");
			}
			if("2".equals(object.getString("declaration")))
				hzOrgName=object.getString("orgname");
		}
		// The hint is appended only when the current row's declaration is "3". The current name
		// fills %1$s and the row-"2" name fills %2$s, which stays empty if no such row exists.
		// CRLF ends each hint so several can share one builder.
		if("3".equals(declareType))message.append(String.format(ResManager.loadKDString("请注意，【%1$s】税务组织为【%2$s】税务组织的被汇总组织，请确认是否继续?", "OrgUtils_0", "taxc-bdtaxr-common", new Object[0]), currentOrgName,hzOrgName)).append("\r\n");
		return message;
	}

    /**
     * Overload that always checks the first node after building.
     */
    public static void buildOrgGroupDetailTree(IFormView view, TreeView treeView, IPageCache pageCache,String type) {
        buildOrgGroupDetailTree(view,treeView,pageCache,Boolean.TRUE,type);
    }
    /**
     * Builds the tree from getOrgGroupAllNodeList. When the user lacks permission on all
     * organizations, it keeps only nodes whose id is in the permitted set. Notifications report an
     * empty source or a fully filtered result, but the tree is built either way, possibly empty.
     */
    public static void buildOrgGroupDetailTree(IFormView view, TreeView treeView, IPageCache pageCache, Boolean checkFirst,String type) {
        List<TreeNode> nodeList = getOrgGroupAllNodeList(type);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        if(!hasPermOrgResult.hasAllOrgPerm()){
            List<TreeNode> nodeList2 = new ArrayList<>();
            for (TreeNode node : nodeList){
                // Node ids are strings and must parse as long, so they can match the Long elements
                // of the permission list. contains on a list is linear, so this loop costs nodes
                // times permitted organizations.
                if (hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(node.getId()))){
                    nodeList2.add(node);
                }
            }
            // An empty source means no organizations exist at all. A non-empty source with nothing
            // kept means none of them is permitted.
            if(nodeList.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("请先在基础资料-税务组织中引入组织", "OrgUtils_1", "taxc-bdtaxr-common", new Object[0]));
            }
            if(!nodeList.isEmpty() && nodeList2.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("请先对组织授权", "OrgUtils_2", "taxc-bdtaxr-common", new Object[0]));
            }
            TreeUtils.build(treeView, nodeList2, pageCache, true);
        }else {
            TreeUtils.build(treeView, nodeList, pageCache, true);
        }
        // Checking the first node has to follow build, so that the tree has nodes to check.
        if (checkFirst) {
            TreeUtils.checkFirstNode(pageCache, treeView);
        }
    }

    /**
     * Shows every organization from TreeUtils.getOrgLists with no permission filtering. An empty
     * list raises only a notification, and the tree is still built empty.
     */
    public static void buildOrgTree(IFormView view, TreeView treeView, IPageCache pageCache) {
        List<TreeNode> nodeList = getOrgNodeList();
        if(nodeList.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请先在基础资料-税务组织中引入组织", "OrgUtils_1", "taxc-bdtaxr-common", new Object[0]));
        }
        TreeUtils.build(treeView, nodeList, pageCache, true);
    }

    /**
     * Maps each organization row to a flat TreeNode that carries only its parentid link, with the
     * status stored as the node type. A null collection yields an empty list.
     */
    public static List<TreeNode> getOrgNodeList() {
        List<TreeNode> nodeList = new ArrayList<>();
        DynamicObjectCollection collection = TreeUtils.getOrgLists();
        if (collection != null) {
            for (DynamicObject entry : collection) {
                String orgId = entry.getString("id");
                String orgName = entry.getString("name");
                String parentid = entry.getString("parentid");
                String status = entry.getString("status");
                TreeNode leftRoot = new TreeNode();
                leftRoot.setParentid(parentid);
                leftRoot.setId(orgId);
                leftRoot.setText(orgName);
                leftRoot.setType(status);
                Map<String, String> data = new HashMap<>(8);
                // number must be non-null on every row because it is lower-cased before storing.
                data.put("number", entry.getString("number").toLowerCase());
                leftRoot.setData(data);
                nodeList.add(leftRoot);
            }
        }
        return nodeList;
    }
    
	/**
	 * Delegates to the remote OrgService and deserializes its JSON string reply into TreeNode
	 * objects. The local side only converts the reply.
	 */
	public static List<TreeNode> getAllPermNodes(String appNumber, String entityId,String type) {
		String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getAllPermNodes",
				new Object[] { appNumber, entityId, type });
		List<TreeNode> list = SerializationUtils.fromJsonStringToList(result, TreeNode.class);
		return list;
	}

    /**
     * Starts from every organization in queryOrgMap and removes those that appear on a group row
     * whose declaration fails the "2".endsWith test. That test passes for "2" and also for an
     * empty string, and a null type throws. The surviving organizations become parentless nodes
     * with only id and text, in queryOrgMap's insertion order.
     */
    public static List<TreeNode> getOrgGroupAllNodeList(String type) {
        List<TreeNode> nodeList = getOrgGroupDetailNodeList(type);
        Map<String, String> orgMap = queryOrgMap();
        for(TreeNode node : nodeList) {
            if(!"2".endsWith(node.getType())) {
                // Removal is keyed by id. An organization removed because of one row stays removed
                // even if another of its rows has "2".
                orgMap.remove(node.getId());
            }
        }
        List<TreeNode> nodeList2 = new ArrayList<>(orgMap.size());
        for (Map.Entry<String, String> entry : orgMap.entrySet()) {
            TreeNode node = new TreeNode();
            node.setId(entry.getKey());
            node.setText(entry.getValue());
            nodeList2.add(node);
        }
        return nodeList2;
    }

    /**
     * One TreeNode per orgrow returned by queryOrgGroupDetailList, with the declaration code as
     * the node type. An organization that sits in several groups therefore yields several nodes.
     */
    public static List<TreeNode> getOrgGroupDetailNodeList(String type) {
        List<TreeNode> nodeList = new ArrayList<>();
        DynamicObjectCollection collection = queryOrgGroupDetailList(type);
        if (collection != null) {
            for (DynamicObject entry : collection) {
                String orgId = entry.getString("orgid");
                String orgName = entry.getString("orgname");
                String parentid = entry.getString("parentid");
                String declaration = entry.getString("declaration");
                TreeNode leftRoot = new TreeNode();
                leftRoot.setParentid(parentid);
                leftRoot.setId(orgId);
                leftRoot.setText(orgName);
                leftRoot.setType(declaration);
                nodeList.add(leftRoot);
            }
        }
        return nodeList;
    }

    /**
     * Selecting orgrow fields makes the query return one result row per entry row, with the group
     * header fields repeated on each.
     */
    public static DynamicObjectCollection queryOrgGroupDetailList(String type) {
        String fields = "id,status,number,name," +
                "orgrow.orgid as orgid," +
                "orgrow.orgcode as orgcode," +
                "orgrow.orgname as orgname," +
                "orgrow.parentid as parentid," +
                "orgrow.declaration as declaration";
        // Validity is tested against a date that getQFilter derives from the current time, so the
        // result depends on when the call runs.
        Date  now = new Date();
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter filteType = new QFilter("taxtype", "=", type);
        QFilter[] filters = { statusFilter ,filteType ,getQFilter(now)};
        DynamicObjectCollection collection = QueryServiceHelper.query(FORM_ORG_GROUP, fields, filters);
        return collection;
    }

    /**
     * 查询申报方式为被汇总的组织
     * @param type
     * @return
     */
    public static DynamicObjectCollection queryOrgGroupDetailForCollected(String type) {
        // Like queryOrgGroupDetailList, this filters on the current time through getQFilter.
        // Organization ids can repeat when they sit in several groups.
        String fields = "orgrow.orgid as orgid";
        Date  now = new Date();
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter typeFilter = new QFilter("taxtype", "=", type);
        QFilter declaration = new QFilter("orgrow.declaration", "=", "3");
        QFilter[] filters = { statusFilter ,typeFilter,declaration,getQFilter(now)};
        DynamicObjectCollection collection = QueryServiceHelper.query(FORM_ORG_GROUP, fields, filters);
        return collection;
    }

    /**
     * 查询被汇总的组织信息
     * @param type
     * @param orgid
     * @param enddate
     * @return
     */
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String type,String orgid,String enddate) {
        // Rows are ordered by declaration ascending. enddate is a string that is parsed by
        // DateUtils.stringToDate before getQFilter uses it.
        String fields = "orgrow.orgid as orgid, orgrow.declaration as declaration,orgrow.levelname as levelname,orgrow.issuesbb as issuesbb";
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter typeFilter = new QFilter("taxtype", "=", type);
        // collectorg is compared with the orgid string exactly as given.
        QFilter collectorg = new QFilter("orgrow.collectorg", "=", orgid);
        QFilter[] filters = { statusFilter ,typeFilter,collectorg,getQFilter(DateUtils.stringToDate(enddate))};
        DynamicObjectCollection collection = QueryServiceHelper.query(FORM_ORG_GROUP, fields, filters,"orgrow.declaration asc");
        return collection;
    }
    
	/**
	 * Passes every argument straight to the remote OrgService and returns its string reply
	 * unchanged.
	 */
	public static String queryOrgGroupDetailForAggregator(String type,String shareid,String orgid,Date startdate,Date enddate) {
		return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "queryOrgGroupDetailForAggregator",
				new Object[] { type, shareid, orgid, startdate, enddate });
	}

    /**
     * Map from id to name for organizations with status "1". LinkedHashMap keeps the query order,
     * and getOrgGroupAllNodeList reuses that order. A repeated id keeps its first position but
     * takes the last name.
     */
    public static Map<String, String> queryOrgMap() {
        DynamicObjectCollection collection = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("status", "1"));
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject obj : collection) {
            map.put(obj.getString("id"), obj.getString("name"));
        }
        return map;
    }

	/**
	 * 根据组织id获取对应的组织名称
	 * 
	 * @param orgid
	 * @return
	 */
	public static String getOrgNameById(String orgid) {
		// The cast assumes the remote service replies with a String.
		return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgNameById",
				new Object[] { orgid });
	}

	/**
	 * 根据组织id获取对应的组织状态
	 * 
	 * @param orgid
	 * @return
	 */
	public static String getOrgStatusById(String orgid) {
		return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgStatusById",
				new Object[] { orgid });
	}

	/**
	 * 获取默认的组织架构视图信息
	 * 
	 * @return
	 */
	public static Long getDefaultViewSchemaInfoId() {
		return (Long) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
				"getDefaultViewSchemaInfoId", new Object[] {});
	}

	/**
	 * 获取默认的组织架构视图信息条件
	 * 
	 * @return
	 */
	public static QFilter[] getDefaultViewSchemaQFilter() {
		// Default-view filter pair with tree type "40". The same tree type appears in
		// getDefaultTaxOrgStructureViewQfilter and in the F7 parameters below.
		QFilter f = new QFilter("isdefault", "=", "1");
		QFilter qf = new QFilter("treetype", "=", "40");
		return new QFilter[] { f, qf };
	}

	/**
	 * 获取本视图年限下面的所有组织信息
	 * 
	 * @param orgViewSchemaId
	 * @return
	 */
	public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId) {
		// Passes a null filter, which the two-argument overload forwards as a null JSON string.
		return getAllOrgByViewId(orgViewSchemaId, (QFilter) null);
	}

	public static List<Map<String, Object>> getOrglists() {
		// Raw organization maps from the remote service. The cast is unchecked and is not verified
		// here.
		List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc",
				"tctb", "OrgService", "getOrgLists", new Object[] {});
		return list;
	}
	/**
	 * 获取所有的组织id
	 */
	public static List<Long> getOrgIdlists() {
		List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc",
				"tctb", "OrgService", "getOrgLists", new Object[] {});
		// Each map must hold a non-null id whose string form parses as a Long. A null reply from
		// the service gives an empty list.
		return list != null ? list.stream().map(a->Long.valueOf(a.get("id").toString())).collect(Collectors.toList()) :new ArrayList<>(0);
	}

	/**
	 * The filter travels as JSON because the remote call takes plain values, and a null filter
	 * goes as null. The JSON reply is parsed into a raw Map that replaces the initial empty map.
	 * Callers such as getOrgTreeMap read id and parentid from each inner map.
	 */
	public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId, QFilter qFilter) {
		Map<String, Map<String, String>> map = new HashMap<>();
		String qFilterJson = null;
		if (null != qFilter) {
			qFilterJson = SerializationUtils.toJsonString(qFilter);
		}
		String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
				"getAllOrgByViewId", new Object[] { orgViewSchemaId, qFilterJson });
		map = SerializationUtils.fromJsonString(result, Map.class);
		return map;
	}

	/**
	 * Gets the view's organization ids from the remote service, loads those organizations from
	 * bos_org with their registration fields, and indexes them by id string. A null or empty id
	 * list skips the load and returns an empty map.
	 */
	public static Map<String, DynamicObject> getAllOrgByView(Long orgViewSchemaId, QFilter qFilter) {
		Map<String, DynamicObject> orgTreeMap = new HashMap<>();
		String qFilterJson = null;
		if (null != qFilter) {
			qFilterJson = SerializationUtils.toJsonString(qFilter);
		}
		List<Long> ids = (List<Long>) DispatchServiceHelper.invokeBizService("taxc",
				"tctb", "OrgService", "getAllOrgByView", new Object[] { orgViewSchemaId, qFilterJson });

		if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(ids)) {
			QFilter orgIdFilter = new QFilter("id", "in",ids);
			DynamicObject[] ordDynamicObjects = BusinessDataServiceHelper.load("bos_org",
					"id,uniformsocialcreditcode,orgpattern,registeredcapital,establishmentdate,frepresentative", new QFilter[]{orgIdFilter});
			if (Objects.nonNull(ordDynamicObjects) && ordDynamicObjects.length > 0) {
				for (DynamicObject dynamicObject : ordDynamicObjects) {
					String orgId = dynamicObject.getString("id");
					orgTreeMap.put(orgId, dynamicObject);
				}
			}
		}
		return orgTreeMap;
	}

	/**
	 * 获取本视图年限下面的组织树信息，以parentid 为key 的多层树结构
	 * 
	 * @param orgMap
	 * @return
	 */
	public static Map<String, List<Map<String, String>>> getOrgTreeMap(Map<String, Map<String, String>> orgMap) {
		// Runs buildOrgTree for every organization, and the shared index also marks which nodes
		// have been visited. Example: A has parent "0", B has parent A, and C has parent B, which
		// gives A mapped to [B], B to [C] and C to an empty list. Every node whose id is not "0"
		// gets an entry, even one with no children.
		Map<String, List<Map<String, String>>> orgTreeMap = new HashMap<String, List<Map<String, String>>>();
		for (Map.Entry<String, Map<String, String>> orgId : orgMap.entrySet()) {
			buildOrgTree(orgId.getValue(), orgMap, orgTreeMap);
		}
		return orgTreeMap;
	}

	/**
	 * 构建出组织树，通过递归的方式
	 * 
	 * @param org
	 * @param orgMap
	 * @param orgTreeMap
	 */
	public static void buildOrgTree(Map<String, String> org, Map<String, Map<String, String>> orgMap,
			Map<String, List<Map<String, String>>> orgTreeMap) {
		String orgid = org.get("id");
		// A null id or the id "0" is never indexed.
		if ((null != orgid) && (!orgid.equalsIgnoreCase("0"))) {
			String parentid = org.get("parentid");
			Map<String, String> parentOrg = orgMap.get(parentid);
			// The node's own empty child list is created before its parent is visited. This entry
			// also stops the recursion below from revisiting the node, so even a loop of parent
			// links terminates.
			if (orgTreeMap.get(orgid) == null) {
				orgTreeMap.put(orgid, new ArrayList<Map<String, String>>());
			}

			// When the parent is not in the map, the node is a top of the index and is not
			// attached anywhere.
			if (null == parentOrg)
				return;
			// When the parent has no entry yet, the parent is built first, recursively up the
			// chain, so that its child list exists before this node is added.
			if (orgTreeMap.get(parentid) == null) {
				buildOrgTree(parentOrg, orgMap, orgTreeMap);
			}

			List<Map<String, String>> parentList = orgTreeMap.get(parentid);
			// This can still be null only when the parent id is null or "0", because buildOrgTree
			// never indexes those.
			if (parentList == null)
				return;
			// Prevents a second copy when the same organization is processed again. contains
			// compares maps by equality, so the check is linear in the number of children.
			if (!parentList.contains(org)) {
				parentList.add(org);
			}
		}

	}

	/**
	 * 创建组织结构树
	 * 
	 * @param orgTreeMap
	 * @return
	 */
	public static TreeNode createTreeNode(Map<String, Map<String, String>> orgTreeMap) {
		// Roots are entries whose parentid is "0". When several exist, the one taken is whichever
		// comes first in the collected HashMap's iteration order, and the others are ignored. With
		// no root, the method returns null.
		Map<String, Map<String, String>> rootIdMap = orgTreeMap.entrySet().stream()
				.filter(v -> "0".equals(v.getValue().get("parentid")))
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

		Set<String> rootIdSet = rootIdMap.keySet();
		if (!rootIdSet.isEmpty()) {
			String rootId = rootIdSet.toArray(new String[0])[0];
			String rootName = orgTreeMap.get(rootId).get("name");
			TreeNode root = new TreeNode();
			root.setParentid("");
			root.setId(rootId);
			root.setText(rootName);
			root.setIsOpened(true);
			// The root's longnumber seeds the path that buildTreeNode extends with "!" and a child
			// id at each level.
			root.setLongNumber(orgTreeMap.get(rootId).get("longnumber"));

			// buildTreeNode casts this map to HashMap and reads level and fullname from it to
			// derive values for the children. isleaf "0" is overwritten with "1" there when the
			// root has no children.
			HashMap<String, String> dataMap = new HashMap<>();
			dataMap.put("isleaf", "0");
			dataMap.put("level", "1");
			dataMap.put("fullname", rootName);
			root.setData(dataMap);
			return root;
		}
		return null;
	}

	/**
	 * 构建子节点
	 * 
	 * @param orgTreeMap
	 * @param rootId
	 * @param root
	 * @return
	 */
	public static TreeNode createChildNodes(Map<String, List<Map<String, String>>> orgTreeMap, String rootId,
			TreeNode root) {
		// Returns null for any null argument or an empty index. Otherwise it fills the given root
		// in place and returns that same object.
		if (orgTreeMap == null || rootId == null || orgTreeMap.size() == 0 || root == null)
			return null;
		buildTreeNode(orgTreeMap, rootId, root);
		return root;
	}

	/**
	 * 递归构建子节点，无子节点时标记为叶子节点
	 * 
	 * @param orgTreeMap
	 * @param rootId
	 * @param treeNode
	 */
	public static void buildTreeNode(Map<String, List<Map<String, String>>> orgTreeMap, String rootId,
			TreeNode treeNode) {
		List<Map<String, String>> childList = orgTreeMap.get(rootId);
		// The cast requires the node data to be a HashMap, which createTreeNode and this method
		// both provide.
		HashMap<String, String> dataMap = (HashMap<String, String>) treeNode.getData();
		// A node with no index entry, or with an empty child list, becomes a leaf.
		if (childList == null || childList.size() == 0) {
			dataMap.put("isleaf", "1");
			return;
		}
		// Children derive their values from the parent. Example: a parent at level 1 with
		// longnumber R and fullname Group gives a child with id 7 named East level 2, longnumber
		// R!7 and fullname Group_East.
		String parentLongNumber = treeNode.getLongNumber();
		int parentLevel = Integer.parseInt(dataMap.get("level"));
		String parentName = dataMap.get("fullname");
		for (Map<String, String> org : childList) {
			TreeNode childrenTree = new TreeNode();
			String orgid = org.get("id");
			// Entries with id "0" or an empty name are skipped, and their subtrees are never
			// visited.
			if (("0".equals(orgid)) || (StringUtils.isEmpty(org.get("name"))))
				continue;
			childrenTree.setParentid(org.get("parentid"));
			childrenTree.setId(orgid);
			childrenTree.setText(org.get("name"));
			childrenTree.setIsOpened(false);
			childrenTree.setLongNumber(parentLongNumber + "!" + orgid);

			HashMap<String, String> childDataMap = new HashMap<>();
			childDataMap.put("isleaf", "0");
			childDataMap.put("level", String.valueOf(parentLevel + 1));
			childDataMap.put("fullname", parentName + "_" + org.get("name"));
			childrenTree.setData(childDataMap);

			treeNode.addChild(childrenTree);
			// Depth-first: each child is attached first, and then its own subtree is built from
			// the index.
			buildTreeNode(orgTreeMap, orgid, childrenTree);

		}
		// Sorting happens after every child and its subtree are built. It reorders only this
		// level, and each recursive call sorts its own level.
		sortTreeNode(treeNode.getChildren());

	}

	/**
	 * Sorts in place by node text using the Chinese-locale collator. Null and empty lists are left
	 * as they are.
	 */
	public static void sortTreeNode(List<TreeNode> nodes) {
		if (nodes != null && !nodes.isEmpty()) {
			Collections.sort(nodes, (TreeNode node1, TreeNode node2) -> CHINA_COMPARATOR.compare(node1.getText(), node2.getText()));
		}
	}

	/**
	 * 根据组织Id获取组织树结点信息
	 * 
	 * @param nodeId
	 * @param unitTreeNode
	 * @return
	 */
	public static TreeNode getTreeNodeById(String nodeId, TreeNode unitTreeNode) {
		// The level that getNodeLevel returns, with search starting from 0, is passed to
		// getTreeNode to fetch the node with this id.
		int j = unitTreeNode.getNodeLevel(nodeId, 0);
		TreeNode parentTreeNode = unitTreeNode.getTreeNode(nodeId, j);
		return parentTreeNode;
	}

	/**
	 * 根据传递过来的节点信息，构建树结点信息
	 * 
	 * @param parentTreeNode
	 * @param leftNodes
	 * @return
	 */
	public static List<TreeNode> buildTreeNodeByList(TreeNode parentTreeNode, List<Map<String, Object>> leftNodes) {
		// Builds leaf nodes for parentTreeNode from maps holding id and text, using the same
		// level, longnumber and fullname scheme as buildTreeNode. The nodes are returned but not
		// attached, so the caller must add them. The parent's data must be a HashMap with a
		// numeric level.
		List<TreeNode> treeNodes = new ArrayList<>(leftNodes.size());
		HashMap<String, String> parentData = (HashMap<String, String>) parentTreeNode.getData();
		for (Map<String, Object> treeNode : leftNodes) {
			// The parent's String id is compared with the map value through equals, so the skip
			// takes effect only when the map stores the id as a String.
			if (parentTreeNode.getId().equals(treeNode.get("id"))) {
				continue;
			}
			TreeNode childrenTree = new TreeNode();
			childrenTree.setParentid(parentTreeNode.getId());
			childrenTree.setId((String) treeNode.get("id"));
			childrenTree.setText((String) treeNode.get("text"));
			childrenTree.setIsOpened(false);
			childrenTree.setLongNumber(parentTreeNode.getLongNumber() + "!" + treeNode.get("id"));

			HashMap<String, String> childDataMap = new HashMap<>();
			childDataMap.put("isleaf", "1");
			int level = Integer.parseInt(parentData.get("level")) + 1;
			childDataMap.put("level", String.valueOf(level));
			childDataMap.put("fullname", parentTreeNode.getText() + "_" + treeNode.get("text"));
			childrenTree.setData(childDataMap);
			treeNodes.add(childrenTree);
		}
		return treeNodes;
	}

	public static Long getLocalDefaultViewId() {
		return (Long) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getLocalDefaultViewId",
				new Object[] {});
	}
	private final static boolean DISABLED_FILTER = true;

    /**
     * Group entity that every group query in this class reads. FORM_ORG_GROUP_ENTRY names its
     * entry, which is the orgrow prefix in the field paths.
     */
    public final static String FORM_ORG_GROUP = "tctb_org_group_latest";
    public final static String TCCIT_NSSB_POLICY = "tccit_seasonal_policy";
    public final static String FORM_ORG = "tctb_org_entity";
   
    public final static String FORM_ORG_GROUP_ENTRY = "orgrow";

    /**
     * Validity-window fields. getQFilter and the period filters compare dates against them.
     */
    private static final String FIELD_EFFECTDATE = "effectdate";

    private static final String FIELD_INVALIDDATE = "invaliddate";


    public static QFilter getQFilter(Date enddate) {
        // Builds the condition (effectdate <= d and invaliddate >= d) or (effectdate <= d and
        // invaliddate is null), where d is DateUtils.getLastDateOfMonth1(enddate). Example: a
        // record that took effect before d and has no invaliddate matches, while one whose
        // invaliddate falls before d does not.
        QFilter q = new QFilter(FIELD_EFFECTDATE, "<=", DateUtils.getLastDateOfMonth1(enddate)).and(FIELD_INVALIDDATE, ">=",DateUtils.getLastDateOfMonth1(enddate));
        q = q.or(new QFilter(FIELD_EFFECTDATE, "<=", DateUtils.getLastDateOfMonth1(enddate)).and(QFilter.isNull(FIELD_INVALIDDATE)));
            return  q;
    }
    
    /**
     * 需要过滤掉非纳税人组织的表单
     */
    public final static Set<String> MUST_IS_TAXPAYER = new HashSet<>(Arrays.asList("tccit_seasonal_declare",
			"tccit_seasonal_declare2", "tccit_mainpage", "tccit_newmainpage", "tcvat_draft_page",
			"tcvat_draft_page_sjjt","tcnfep_withhold_remit","tcvat_declare_home","tcvat_declare_edit","tcret_pbt_declare_home"
			,"tcret_generate_sbb","tcct_draft_edit","tcct_declare_new","tcvat_apphome","tccit_apphome","tcret_apphome_new","tcct_apphome",
			"tsate_declare_config","tcnfep_dkdj_declare","tcnfep_kjqysds_declare",
            "totf_ghjfsljs_declare", "totf_tyfsssr_declare", "totf_whsyjsf_declare","tam_hand_add","tcret_wp_declare","tcret_yj_declare","tcret_qs_declare","itp_papers_edit",
            "itp_accrual_declare_than","tcvat_ncp_draft_main","tcvat_jzjt_product","tcvat_fdc_xsqr_tz","tcvat_fdc_djdjxx_tz","tdm_develop_land_info"
	));
	/**
	 * 需要自定义过滤的规则
	 */
	public static Set<String> TCVAT_RULE_NEED_CUSTOM_PLUGIN = new HashSet<>(Arrays.asList("tcvat_rule_deduct","tcvat_rule_rollout","tcvat_rule_perpre"
			,"tcvat_rule_mdts", "tcvat_rule_apportion", "tcvat_rule_wkpsr","tcvat_ncp_product_rule","tcvat_ncp_rule","tcvat_rule_refund","tcvat_rule_incomeproject","tcvat_rule_outputproject"));

    /**
     * 填充税务组织Form的F7组织选择框过滤条件
     * @param event
     * @param view
     * @param excludeFormArray 排除不需要过滤是否有效的表单
     */
    public static void addFilterByConditionBeforeF7Select(Object event, IFormView view,String[] excludeFormArray,
                                                          String permissionEntiyId,String permissionConstant) {

        // The two event kinds are handled independently. BeforeF7SelectEvent changes the list
        // form's parameters and list filters, and BeforeFilterF7SelectEvent adds custom filters.
        // An event of neither kind leaves everything unchanged.
        if (BeforeF7SelectEvent.class.isAssignableFrom(event.getClass())) {
            BeforeF7SelectEvent beforeF7SelectEvent=(BeforeF7SelectEvent)event;
        	// The cast assumes the F7 opens a list form. Both the view scheme number and orgFuncId
        	// are set to "40".
        	ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
    		formShowParameter.setCustomParam("orgViewSchemeNumber", "40");	
    		formShowParameter.getCustomParams().put("orgFuncId", "40");
    		
        	// Forms in TCVAT_RULE_NEED_CUSTOM_PLUGIN get an extra list plugin, given by class
        	// name, and run under the app id tcvat.
        	if(TCVAT_RULE_NEED_CUSTOM_PLUGIN.contains(PageShowCommon.getMetadataNumberByView(view))) {
        		formShowParameter.addCustPlugin("kd.taxc.bdtaxr.common.plugin.OrgF7CustomPlugin");
        		formShowParameter.setAppId("tcvat");
        		formShowParameter.getCustomParams().put("ServiceAppId", "tcvat");
        	}
        	
        	List<Long> orgList = new ArrayList<>();

        	//需过滤纳税人为否的组织
        	if(MUST_IS_TAXPAYER.contains(PageShowCommon.getMetadataNumberByView(view))) {
            	// For forms in MUST_IS_TAXPAYER, organizations marked istaxpayer false are
            	// collected for exclusion, and distinct removes repeated ids.
            	List<Long> notTaxPayerOrgList = filterByIsTaxpayer(Boolean.FALSE); 
            	orgList.addAll(notTaxPayerOrgList);
            	orgList = orgList.stream().distinct().collect(Collectors.toList());
            }
        	
        	QFilter idsFilter = new QFilter("id", "not in",orgList);
        	//引入统一申报配置
        	TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
        	// The two list filters combine: the id must be among the ids TaxcMainDataServiceHelper
        	// returns and must not be in orgList.
        	formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", listTaxResult.getData()));
        	formShowParameter.getListFilterParameter().getQFilters().add(idsFilter);
        }

        if (BeforeFilterF7SelectEvent.class.isAssignableFrom(event.getClass())) {
        	BeforeFilterF7SelectEvent beforeFilterF7SelectEvent=(BeforeFilterF7SelectEvent)event;
        	
        	List<Long> orgList = new ArrayList<>();
        	boolean allOrgPerm = false;
        	// For reports, full permission sets allOrgPerm and leaves orgList empty. Without full
        	// permission, orgList becomes the permitted ids when there are any.
        	if(ReportView.class.isAssignableFrom(view.getClass())) {
        		//报表看所有权限
        		HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(view);
        		allOrgPerm = EmptyCheckUtils.isNotEmpty(permOrgResult) && permOrgResult.hasAllOrgPerm();
        		//没有全部组织权限时，取有权限的组织
                if (EmptyCheckUtils.isNotEmpty(permOrgResult) && !permOrgResult.hasAllOrgPerm()
                        && EmptyCheckUtils.isNotEmpty(permOrgResult.getHasPermOrgs())) {
                	 orgList = permOrgResult.getHasPermOrgs();
                }
        	}
        	// For a form listed in excludeFormArray, matched by the view's metadata number, the
        	// enable filter is not added. Reports widen orgList through the remote mergeOrgIds
        	// with "3". Other views replace orgList with the ids of tax organizations whose status
        	// is "0".
        	if(EmptyCheckUtils.isNotEmpty(excludeFormArray) && Arrays.stream(excludeFormArray).anyMatch(v -> v.equals(PageShowCommon.getMetadataNumberByView(view)))) {
               //既看到当前组织，又看到上级组织
        		if (ReportView.class.isAssignableFrom(view.getClass())) {
					orgList = mergeOrgIds(orgList, "3");
				} else {
					orgList = queryTaxOrgListByStatus("0");
				}
            }else {
        		// Forms not in excludeFormArray offer only organizations whose enable flag is "1".
        		QFilter statusFilter = new QFilter("enable", "=", "1");
            	beforeFilterF7SelectEvent.getCustomQFilters().add(statusFilter);
            }
        	
        	// A report whose user lacks full permission, or whose orgList is non-empty, gets an in
        	// filter on orgList. Every other case gets a not-in filter. Example: a report with
        	// full permission on a form not in excludeFormArray has an empty orgList and falls to
        	// the not-in branch.
        	if(ReportView.class.isAssignableFrom(view.getClass()) && (!allOrgPerm || !orgList.isEmpty())) {
        		QFilter idsFilter = new QFilter("id", "in",orgList);
            	beforeFilterF7SelectEvent.getCustomQFilters().add(idsFilter);
        	}else {
            	QFilter idsFilter = new QFilter("id", "not in",orgList);
            	beforeFilterF7SelectEvent.getCustomQFilters().add(idsFilter);
        	}
        }
    }
    
    /**
     * 过滤纳税人为否、未审批
     * @param args
     */
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent args) {
    	// Applies, as custom filters and for any form, the same pair as the BeforeF7SelectEvent
    	// branch: the id must be among TaxcMainDataServiceHelper's ids and not among organizations
    	// with istaxpayer false.
    	BeforeFilterF7SelectEvent beforeFilterF7SelectEvent=args;
    	List<Long> orgList = new ArrayList<>();
    	List<Long> notTaxPayerOrgList = filterByIsTaxpayer(Boolean.FALSE); 
    	orgList.addAll(notTaxPayerOrgList);
    	orgList = orgList.stream().distinct().collect(Collectors.toList());
    	QFilter idsFilter = new QFilter("id", "not in",orgList);
    	TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
    	beforeFilterF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", listTaxResult.getData()));
    	//同时把纳税人为否的数据也过滤掉
    	beforeFilterF7SelectEvent.getCustomQFilters().add(idsFilter);
    }
    
    /**
     * 根据纳税人条件过滤组织
     * @param istaxpayer
     */
    private static List<Long> filterByIsTaxpayer(Boolean istaxpayer) {
    	// Reads bastax_taxorg rows with the given istaxpayer flag and returns their org ids.
    	// collect on a parallel stream keeps encounter order. An empty result gives a new empty
    	// list.
    	DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", 
    			"org.id as id", new QFilter[] {new QFilter("istaxpayer","=",istaxpayer),
    	});
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<Long>() : taxOrgs.parallelStream()
        		.map(s -> s.getLong("id")).collect(Collectors.toList());
    }
    
    private static List<Long> excludeByTaxPayer(List<Long> orgList){
    	// Removes from the caller's list, in place, every organization with istaxpayer false and
    	// returns that same list object, so orgList must be mutable.
    	List<Long> orgIds = filterByIsTaxpayer(Boolean.FALSE); 
    	orgList.removeIf(s -> orgIds.contains(s));
    	return orgList;
    }
    
	
	   /**
     * 按权限构建F7需要的组织列表，无全部组织权限时只取有权限的组织
     *
     * @return 组织信息列表
     */
    public static List<Map<String, String>> queryOrgListForInitOrgComboItems(IFormView view,String[] excludeFormArray,String permissionEntiyId,String permissionConstant) {
        // 创建组织树
        List<Map<String, String>> orgItems = new ArrayList<>();
		HasPermOrgResult hasPermOrgResult;
		// Permission is checked against the given entity and constant when permissionEntiyId is
		// not blank. Otherwise the view's own permission check is used.
		if(StringUtils.isBlank(permissionEntiyId)) {
			hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
		}else {
			hasPermOrgResult = PermissionUtils.getAllPermOrgs(view,permissionEntiyId,permissionConstant);
		}
		DynamicObjectCollection collection = null;
		// Without full permission, only permitted organizations are queried by id, widened through
		// mergeOrgIds with "3" for forms in excludeFormArray. With full permission, or an empty
		// permission result, every organization from TreeUtils.getOrgLists is used.
		if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
			List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
			 Map<String, List<Object>> convertParam = new HashMap<>(2);
			 if(EmptyCheckUtils.isNotEmpty(excludeFormArray) && Arrays.stream(excludeFormArray).anyMatch(v -> v.equals(PageShowCommon.getMetadataNumberByView(view)))) {
	               //既看到当前组织，又看到上级组织
		        	orgList = mergeOrgIds(orgList,"3");
	            }
			// The id list goes into convertParam through TreeUtils.convertParam and becomes the
			// query condition.
			TreeUtils.convertParam("id", orgList, convertParam);
			collection = TreeUtils.queryOrgListByCondition(convertParam);
		} else {
			collection = TreeUtils.getOrgLists();
		}
		if (!CollectionUtils.isEmpty(collection)) {
			collection.stream().forEach(v -> {
				// Each row becomes a map of six string fields. getComboItems reads name and id
				// from it, and the tree-building code reads id, parentid and longnumber.
				Map<String, String> item = new HashMap<>(16);
				item.put("id", v.getString("id"));
				item.put("number", v.getString("number"));
				item.put("name", v.getString("name"));
				item.put("parentid", v.getString("parentid"));
				item.put("status", v.getString("status"));
				item.put("longnumber", v.getString("longnumber"));
				orgItems.add(item);
			});
		}
		return orgItems;
    }
    
    /**
     * 根据传入的组织列表构造组织下拉项的名称和Value，当前组织排在首位
     * @param orgList
     * @return
     */
    public static List<ComboItem> getComboItems(List<Map<String, String>> orgList) {
    	// Moves the current user's organization from RequestContext to the front by swapping it
    	// with the first item, so the other items are not shifted. Example: items A, B, C with C
    	// current give C, B, A. Nothing moves at index 0 or when the organization is absent (-1).
    	// When the id repeats, the last occurrence is the one used.
    	String orgID = String.valueOf(RequestContext.get().getOrgId());
		int index = -1;
		int orgIndex = -1;
		List<ComboItem> combos = new ArrayList<>(orgList.size());
		for (Map<String, String> map : orgList) {
			index += 1;
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(map.get("name")));
			item.setValue(map.get("id"));
			combos.add(item);
			if (orgID.equals(item.getValue())) {
				orgIndex = index;
			}
		}
		if (orgIndex > 0) {
			Collections.swap(combos, 0, orgIndex);
		}
    	return combos;
    }
    
    public static QFilter getDefaultTaxOrgStructureViewQfilter() {
		// Each call makes a remote call for the default view id, so callers that loop should build
		// this filter once.
		return new QFilter("view.id", "=", getDefaultViewSchemaInfoId())
				.and("view.treetype", "=", "40");
    }
    
    public static DynamicObjectCollection queryEnableOrgs(String selectFields, QFilter filter) {
    	DynamicObjectCollection collection= new DynamicObjectCollection();
    	// The filter travels as JSON, or as null when StringUtils.isNotBlank rejects it.
    	String filterJson =StringUtils.isNotBlank(filter)?SerializationUtils.toJsonString(filter):null;
    	List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc",
				"tctb", "OrgService", "queryEnableOrgs", new Object[] {selectFields,filterJson });
    	// Every key in each returned map is set as a property on a new bastax_taxorg object, so
    	// every key must name a property of that entity.
    	list.stream().forEach(map -> {
    		DynamicObject row=BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
    		row.getDynamicObjectType().getProperties();
    		map.keySet().stream().forEach(key -> {
    			row.set(key, map.get(key));
    		});
    		collection.add(row);
    	});
    	return collection;
    } 
    
    public static final List<String> getOrgIdByStructurePkids(List<String> structureIds) {
    	// Maps bos_org_structure row ids to their org values. Every input must parse as long. The
    	// result follows query order, and an empty result gives an empty list.
    	DynamicObjectCollection dys = QueryServiceHelper.query("bos_org_structure", 
    			"org", new QFilter[] {new QFilter("id", "in", structureIds.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList()))});
    	return EmptyCheckUtils.isEmpty(dys)?new ArrayList<>():dys.stream().map(v -> v.getString("org")).collect(Collectors.toList());
    }
    
    public static final List<String> getStructurePkidsByOrgId(List<String> orgIds) {
    	// Reverse lookup limited to the default tax structure view, which costs a remote call
    	// through getDefaultTaxOrgStructureViewQfilter. distinct drops repeated structure ids.
    	DynamicObjectCollection dys = QueryServiceHelper.query("bos_org_structure", 
    			"id", new QFilter[] {new QFilter("org.id", "in", orgIds.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList())),
    					getDefaultTaxOrgStructureViewQfilter()});
    	return EmptyCheckUtils.isEmpty(dys)?new ArrayList<>():dys.stream().map(v -> v.getString("id")).distinct().collect(Collectors.toList());
    }
    
    public static DynamicObjectCollection queryTaxOrg(String selectFields, QFilter filter) {
		
    	// Plain query on tctb_tax_main with the caller's field list and a single filter.
    	DynamicObjectCollection taxOrgs = QueryServiceHelper.query("tctb_tax_main", selectFields, new QFilter[] { filter });
		return taxOrgs;
	}
    
    public static List<Long> mergeOrgIds(List<Long> idList,String status) {
    	// The cast assumes the remote service replies with a list of Long ids.
    	return (List<Long>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "mergeOrgIds",
				new Object[] { idList ,status});
    }
    
	private final static String BASTAX_TAXORG = "bastax_taxorg";
	
	/**
	 * Org ids of tax organizations whose status equals the given string. The F7 filter above calls
	 * it with "0".
	 */
	public static List<Long> queryTaxOrgListByStatus(String status) {
		// 查询税务组织
		QFilter statusFilter = new QFilter("status", "=", status);
		DynamicObjectCollection collection = QueryServiceHelper.query(BASTAX_TAXORG, "org.id as orgid",
				new QFilter[] { statusFilter });
		List<Long> orgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
		return orgList;
	}
    
}
