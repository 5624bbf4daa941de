/*
 * Queries tctb_provision_shareplan for plans covering any of the given orgs, a tax category and a
 * period, with one row per plan rule. The provision and tax variants fix the purpose flags and
 * delegate to the general query, where a null flag or tax system adds no filter.
 */
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 计提与纳税共享方案（tctb_provision_shareplan）：方案适用的组织（orgentity.org）、税种、税制、生效期间，
 * 是否用于计提（isprovision）、纳税申报（isdeclare），及其规则（ruleentity.rule：是否按维度计提、计提维度、业务维度）
 */
public class ProvisionSharePlanDataServiceHelper {

    private static final String SHARE_PLAN = "tctb_provision_shareplan";
    /**
     * Selecting fields inside ruleentity and the multi-select businessdimension flattens the
     * result, so one plan can yield several rows, one per rule and per business dimension value.
     */
    private static final String SELECT = "id,number,name,ruleentity.rule.id,ruleentity.rule.isdimprovision,ruleentity.rule.provisiondimension,"
            + "ruleentity.rule.businessdimension.fbasedataid.id";

    /** 组织在期间内的计提共享方案 */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Long taxationsysId, Date startDate, Date endDate) {
        // Provision plans: isprovision must be true, and isdeclare is left unfiltered.
        return querySharePlanByOrgIdsAndCategoryIdAndDateRange(orgIds, categoryId, taxationsysId, startDate, endDate, true, null);
    }

    /** 组织在期间内的纳税共享方案 */
    public static TaxResult<DynamicObjectCollection> queryTaxSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Long taxationsysId, Date startDate, Date endDate) {
        // Tax plans: isdeclare must be true, and isprovision is left unfiltered.
        return querySharePlanByOrgIdsAndCategoryIdAndDateRange(orgIds, categoryId, taxationsysId, startDate, endDate, null, true);
    }

    /**
     * 组织在期间内的共享方案，一行一条方案规则
     *
     * @param isProvision 为 true 时只取计提方案，null 不限
     * @param isDeclare   为 true 时只取纳税申报方案，null 不限
     */
    public static TaxResult<DynamicObjectCollection> querySharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Long taxationsysId, Date startDate, Date endDate, Boolean isProvision, Boolean isDeclare) {
        List<QFilter> filters = new ArrayList<>();
        // A plan matches if any of its org entry rows holds one of the given orgs.
        filters.add(new QFilter("orgentity.org", "in", orgIds));
        filters.add(new QFilter("taxcategory", "=", categoryId));
        // A null tax system id skips this filter, so plans of every tax system are returned.
        if (null != taxationsysId) {
            filters.add(new QFilter("taxationsys", "=", taxationsysId));
        }
        // Overlap test with open ends: a null start or end date on the plan counts as unbounded.
        filters.add(new QFilter("startdate", "<=", endDate).or(QFilter.isNull("startdate")));
        filters.add(new QFilter("enddate", ">=", startDate).or(QFilter.isNull("enddate")));
        // Boolean.FALSE is not the same as null; it keeps only plans whose flag is false.
        if (null != isProvision) {
            filters.add(new QFilter("isprovision", "=", isProvision));
        }
        if (null != isDeclare) {
            filters.add(new QFilter("isdeclare", "=", isDeclare));
        }
        return new TaxResult<>(QueryServiceHelper.query(SHARE_PLAN, SELECT, filters.toArray(new QFilter[0])));
    }
}
