/*
 * Reads tctb_orgmapping_plan by id and groups a tax org's business dimension mappings in
 * tctb_orgmapping by dimension entity. The mapping query keeps rows for the given tax category or
 * with no category, whose validity overlaps the requested period.
 */
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 组织映射：映射方案（tctb_orgmapping_plan，映射对象 mapobject 为业务维度实体）与税务组织的业务维度映射
 * （tctb_orgmapping：税务组织 taxorg、税种 taxcategory、业务维度实体 business、业务维度数据 businessid、生效期间）
 */
public class TaxcOrgMappingDataServiceHelper {

    private static final String MAPPING_PLAN = "tctb_orgmapping_plan";
    private static final String MAPPING = "tctb_orgmapping";

    public static TaxResult<List<DynamicObject>> getOrgMappingPlanByIds(List<Long> ids) {
        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
        return new TaxResult<>(Arrays.asList(BusinessDataServiceHelper.load(MAPPING_PLAN, "id,number,name,mapobject",
                new QFilter[]{new QFilter("id", "in", ids)})));
    }

    /**
     * 税务组织在期间内（结束日期为空时取开始日期当日）某税种的业务维度映射：业务维度实体 - 映射行（business、businessid）
     */
    public static TaxResult<Map<String, List<Map<String, Object>>>> getOrgMappingByOrgIdAndCategoryId(Long orgId, Long categoryId, Date startDate, Date endDate) {
        // With no end date the period is the single start day, so only mappings valid on that day
        // match.
        Date end = null == endDate ? startDate : endDate;
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taxorg", "=", orgId));
        // A mapping with no tax category applies to every category, so it is included as well.
        filters.add(new QFilter("taxcategory", "=", categoryId).or(QFilter.isNull("taxcategory")));
        // Overlap test: valid from on or before the period end and to on or after its start; a
        // mapping valid days 1 to 10 matches a query for days 5 to 20.
        filters.add(new QFilter("startdate", "<=", end).or(QFilter.isNull("startdate")));
        filters.add(new QFilter("enddate", ">=", startDate).or(QFilter.isNull("enddate")));
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(MAPPING, "business,businessid", filters.toArray(new QFilter[0]))) {
            Map<String, Object> mapping = new HashMap<>(2);
            mapping.put("business", row.getString("business"));
            mapping.put("businessid", row.getLong("businessid"));
            // Groups rows by business entity; LinkedHashMap keeps the order in which each entity
            // first appears.
            result.computeIfAbsent(row.getString("business"), k -> new ArrayList<>()).add(mapping);
        }
        return new TaxResult<>(result);
    }
}
