/*
 * Finds the accounting org hosted by a tax org in tctb_org_takedata, among rows valid now.
 */
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税务组织与业务组织的关系（tctb_org_takedata：纳税主体 taxorg 托管的组织 org，按组织职能 orgfun）
 */
public class OrgRelationDataServiceHelper {

    private static final String TCTB_ORG_TAKEDATA = "tctb_org_takedata";
    /** 组织职能：核算 */
    private static final String ORGFUN_ACCOUNTING = "10";

    /** 税务组织当前默认的核算组织（托管的核算组织中 isdefault 者优先，否则第一个），无则数据为空 */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxcOrgId) {
        Date now = new Date();
        // A null start date counts as already started and a null end date as never ending, so
        // open-ended rows stay valid.
        QFilter started = new QFilter("startdate", "<=", now).or(QFilter.isNull("startdate"));
        QFilter notEnded = new QFilter("enddate", ">=", now).or(QFilter.isNull("enddate"));
        // Any currently valid accounting row, used as the fallback when none is marked default.
        DynamicObject row = QueryServiceHelper.queryOne(TCTB_ORG_TAKEDATA, "org", new QFilter[]{
                new QFilter("taxorg", "=", taxcOrgId), new QFilter("orgfun", "=", ORGFUN_ACCOUNTING), started, notEnded});
        DynamicObject preferred = QueryServiceHelper.queryOne(TCTB_ORG_TAKEDATA, "org", new QFilter[]{
                new QFilter("taxorg", "=", taxcOrgId), new QFilter("orgfun", "=", ORGFUN_ACCOUNTING), new QFilter("isdefault", "=", true),
                started, notEnded});
        // A default row wins; for example, with hosted orgs A (default) and B, the result is A,
        // and with no default it is one of the matching rows.
        DynamicObject found = null != preferred ? preferred : row;
        return new TaxResult<>(null == found ? null : found.getLong("org"));
    }
}
