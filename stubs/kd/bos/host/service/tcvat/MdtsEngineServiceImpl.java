// Part of the stand-in host (not a Kingdee class): replacement for the tcvat app's MdtsEngineServiceImpl, answering
// from the store: the refundable tax amounts of an org's period by kind (rows of tcvat_mdts_ytse: org, startdate,
// enddate, draftpurpose, type, ytse), summed per kind asked for.
package kd.bos.host.service.tcvat;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class MdtsEngineServiceImpl {

    public Map<String, BigDecimal> fetchMdtsYtse(String draftPurpose, String orgId, String startDate, String endDate, String[] types) {
        Map<String, BigDecimal> result = new HashMap<>();
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId)).and("draftpurpose", "=", draftPurpose)
                .and("startdate", "=", DateUtils.stringToDate(startDate)).and("enddate", "=", DateUtils.stringToDate(endDate))
                .and("type", "in", Arrays.asList(types));
        for (DynamicObject row : QueryServiceHelper.query("tcvat_mdts_ytse", "type,ytse", new QFilter[]{filter})) {
            BigDecimal ytse = row.getBigDecimal("ytse");
            result.merge(row.getString("type"), ytse == null ? BigDecimal.ZERO : ytse, BigDecimal::add);
        }
        return result;
    }
}
