/*
 * Queries tcvvt_category_info to find which orgs have a reporting category switched on. The batch
 * methods filter by org list, a true category flag and enable equal to the string 1, then return
 * distinct org ids. The single-org cwbb lookup leaves out the enable filter and returns the row,
 * so the caller reads enable itself. The tax main filter maps rows to taxorg.id, runs the zdsy
 * batch query and keeps only the rows whose org comes back.
 */
package kd.taxc.bdtaxr.common.finance;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 其他税费（tcvvt）的税种信息（tcvvt_category_info）：组织启用的报送类别
 */
public class TcvvtCategoryInfoBusinessImpl {

    private static final String ENTITY = "tcvvt_category_info";

    /**
     * 启用了财务报表（cwbb）报送的组织
     */
    public static List<Long> querycwbbCategoryInfoByOrgIds(List<Long> orgIds) {
        // Uses the same filters as queryEnabledOrgs with category cwbb; distinct drops repeats
        // when one org has several matching rows.
        return QueryServiceHelper.query(ENTITY, "org", new QFilter[]{new QFilter("org", "in", orgIds),
                new QFilter("cwbb", "=", Boolean.TRUE), new QFilter("enable", "=", "1")})
                .stream().map(r -> r.getLong("org")).distinct().collect(Collectors.toList());
    }

    /**
     * 组织的财务报表（cwbb）报送类别，enable 为是否启用
     */
    public static DynamicObject querycwbbCategoryInfoByOrgId(String orgId) {
        // Long.parseLong throws NumberFormatException for a non-numeric orgId; a row comes back
        // whenever cwbb is true, whether it is enabled or not.
        return QueryServiceHelper.queryOne(ENTITY, "org,cwbb,enable", new QFilter[]{
                new QFilter("org", "=", Long.parseLong(orgId)), new QFilter("cwbb", "=", Boolean.TRUE)});
    }

    /**
     * 启用了千户集团（qhjt）报送的组织
     */
    public static List<Long> queryqhjtCategoryInfoByOrgIds(List<Long> orgIds) {
        return queryEnabledOrgs("qhjt", orgIds);
    }

    /**
     * 启用了重点税源（zdsy）报送的组织
     */
    public static List<Long> queryzdsyCategoryInfoByOrgIds(List<Long> orgIds) {
        return queryEnabledOrgs("zdsy", orgIds);
    }

    /**
     * 纳税主体（id、taxorg.id）中启用了重点税源报送的
     */
    public static DynamicObjectCollection queryzdsyCategoryInfoByUnifiedsocialCode(DynamicObjectCollection taxMains) {
        List<Long> orgIds = taxMains.stream().map(r -> r.getLong("taxorg.id")).collect(Collectors.toList());
        List<Long> enabled = queryzdsyCategoryInfoByOrgIds(orgIds);
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Filtering keeps the input order, and a tax main listed twice in taxMains stays twice in
        // the result.
        taxMains.stream().filter(r -> enabled.contains(r.getLong("taxorg.id"))).forEach(result::add);
        return result;
    }

    /**
     * category is used directly as the field name in the filter, so it must name a boolean field
     * of the entity.
     */
    private static List<Long> queryEnabledOrgs(String category, List<Long> orgIds) {
        return QueryServiceHelper.query(ENTITY, "org", new QFilter[]{new QFilter("org", "in", orgIds),
                new QFilter(category, "=", Boolean.TRUE), new QFilter("enable", "=", "1")})
                .stream().map(r -> r.getLong("org")).distinct().collect(Collectors.toList());
    }
}
