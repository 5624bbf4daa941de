/*
 * Implements IStatusService over tcct_declare_status rows matched on the org and on both period
 * dates exactly. getStatus, queryOne and delete all go through the same filters, so they see the
 * same rows.
 */
package kd.taxc.tcct.business.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.IStatusService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The consumption-tax app's step status, as the factory names it: one tcct_declare_status row per org and period. */
public class XfsStatusService implements IStatusService {

    /**
     * orgId must be numeric or Long.valueOf throws; the dates are parsed with DateUtils.
     */
    private static QFilter[] filters(String orgId, String startdate, String enddate) {
        return new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("skssqq", "=", DateUtils.stringToDate(startdate)),
                new QFilter("skssqz", "=", DateUtils.stringToDate(enddate))};
    }

    @Override
    public String getStatus(String orgId, String startdate, String enddate) {
        DynamicObject row = queryOne(orgId, startdate, enddate);
        // With no row for the org and period the status is "1".
        return row == null ? "1" : row.getString("status");
    }

    @Override
    public void delete(String orgId, String startdate, String enddate) {
        Store.delete("tcct_declare_status", filters(orgId, startdate, enddate));
    }

    @Override
    public DynamicObject queryOne(String orgId, String startdate, String enddate) {
        // Only the first matching row is returned, or null when none matches.
        return Store.find("tcct_declare_status", filters(orgId, startdate, enddate)).stream().findFirst().orElse(null);
    }
}
