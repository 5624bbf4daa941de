/*
 * Finds the org change record in force during a tax period. It keeps records whose span overlaps
 * the period and returns the one with the latest effective date, or null if there is none.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft.org;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织变更记录（tctb_org_change_record）：纳税主体在某期间生效的变更（如纳税人类型 taxpayertype）
 */
public class OrgChangeRecordUtil {

    private static final String ENTITY = "tctb_org_change_record";

    /**
     * 税款所属期间内生效的最近一条变更记录，无变更时为null
     */
    public static DynamicObject loadChangeRecord(String orgId, Date skssqq, Date skssqz) {
        // orgId must be numeric text, or Long.valueOf throws NumberFormatException.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter effectFilter = new QFilter("effectdate", "<=", skssqz);
        // A record with no invalid date always passes this filter. Together with the effect-date
        // filter, it keeps any record that was active at some point in the period.
        QFilter invalidFilter = QFilter.isNull("invaliddate").or(new QFilter("invaliddate", ">=", skssqq));
        DynamicObjectCollection records = QueryServiceHelper.query(ENTITY, "id,org,taxpayertype,effectdate,invaliddate",
                new QFilter[]{orgFilter, effectFilter, invalidFilter}, "effectdate desc");
        return records.isEmpty() ? null : records.get(0);
    }
}
