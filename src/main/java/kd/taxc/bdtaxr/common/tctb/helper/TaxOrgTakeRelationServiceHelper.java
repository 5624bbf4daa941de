/*
 * Queries tctb_org_takedata, which links a tax organization to business organizations over a date
 * range, and tctb_datasource_mapping, which maps a data source to business rows under each tax
 * organization. Every query is limited by periodFilter, so only relations whose range overlaps the
 * requested dates are returned. Results come back as id lists, or as a map holding the mapping
 * flag, field key and rows grouped by tax organization.
 */
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织托管关系：纳税主体（taxorg）托管的业务组织（org，按组织职能 orgfun），在生效期间（startdate~enddate）内有效；
 * 以及纳税主体下数据源的映射（tctb_datasource_mapping）
 */
public class TaxOrgTakeRelationServiceHelper {

    private static final String TCTB_ORG_TAKEDATA = "tctb_org_takedata";
    private static final String TCTB_DATASOURCE_MAPPING = "tctb_datasource_mapping";

    /**
     * 核算组织在某日所属的纳税主体
     */
    public static List<Long> getTaxOrgByAccountingOrg(Long accountOrg, Date date) {
        // The date is used as both the start and the end, so only relations in force on that day
        // match.
        DynamicObjectCollection rows = QueryServiceHelper.query(TCTB_ORG_TAKEDATA, "taxorg",
                new QFilter[]{new QFilter("org", "=", accountOrg), periodFilter(date, date)});
        // A linked set drops repeated tax orgs while keeping the order of first appearance.
        Set<Long> taxOrgs = new LinkedHashSet<>();
        rows.forEach(r -> taxOrgs.add(r.getLong("taxorg")));
        return new ArrayList<>(taxOrgs);
    }

    /**
     * 纳税主体在期间内托管的业务组织
     */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgs, Date startDate, Date endDate) {
        // Unlike getTaxOrgByAccountingOrg, repeated orgs are kept in the order the query returns
        // them.
        DynamicObjectCollection rows = QueryServiceHelper.query(TCTB_ORG_TAKEDATA, "org",
                new QFilter[]{new QFilter("taxorg", "in", taxOrgs), periodFilter(startDate, endDate)});
        List<Long> orgs = new ArrayList<>(rows.size());
        rows.forEach(r -> orgs.add(r.getLong("org")));
        return orgs;
    }

    /**
     * 组织关系map的key：计算组织#组织职能
     */
    public static String getRelationMapKey(Long orgId, String orgFun) {
        // For example, 100 and "fun" give "100#fun"; a null id or function appears as the text
        // "null".
        return orgId + "#" + orgFun;
    }

    /**
     * 数据源在纳税主体下的映射：isMapping 是否有映射，fieldkey 映射字段，mappingList 纳税主体 => 映射行（business、businessid、taxcategory）
     */
    public static Map<String, Object> getDataSourceMappingListByTaxorg(Long dataSourceId, List<Long> taxorgs, Date startDate, Date endDate) {
        DynamicObjectCollection rows = QueryServiceHelper.query(TCTB_DATASOURCE_MAPPING,
                "taxorg,fieldkey,business,businessid,taxcategory",
                new QFilter[]{new QFilter("datasource", "=", dataSourceId), new QFilter("taxorg", "in", taxorgs),
                        periodFilter(startDate, endDate)});
        // isMapping is true when at least one mapping row overlaps the period.
        Map<String, Object> result = new HashMap<>(4);
        result.put("isMapping", !rows.isEmpty());
        Map<Long, List<Map<String, Object>>> mappingList = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // Each row overwrites fieldkey, so the last row's value is kept; with no rows the key
            // is absent.
            result.put("fieldkey", row.getString("fieldkey"));
            Map<String, Object> mapping = new HashMap<>(4);
            mapping.put("business", row.getString("business"));
            mapping.put("businessid", row.getString("businessid"));
            mapping.put("taxcategory", row.getString("taxcategory"));
            // Rows are grouped by tax org, and the groups follow the order in which each tax org
            // first appears.
            mappingList.computeIfAbsent(row.getLong("taxorg"), k -> new ArrayList<>()).add(mapping);
        }
        result.put("mappingList", mappingList);
        return result;
    }

    /**
     * Overlap test with open ends allowed: a relation matches when it starts no later than endDate
     * and ends no earlier than startDate. For a query from Jan 1 to Jan 31, a row from Jan 15 with
     * no end date matches, and a row starting Feb 1 does not.
     */
    private static QFilter periodFilter(Date startDate, Date endDate) {
        QFilter start = new QFilter("startdate", "<=", endDate).or(QFilter.isNull("startdate"));
        QFilter end = new QFilter("enddate", ">=", startDate).or(QFilter.isNull("enddate"));
        return start.and(end);
    }
}
