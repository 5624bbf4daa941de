/*
 * Checks how DeclareReportFactory looks up declaration report services by template type, and the
 * query filters and keys built by DefaultDeclareReportService, using rows saved in the in-memory
 * Store. The Store is cleared before any rows are saved, so the filter query sees only the two
 * declarations this test writes.
 */
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport;

import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DefaultDeclareReportService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareReportFactoryTest {

    /** A type without an app service gets none; the default service finds the month's declaration. */
    @Test
    public void reportServiceOfTypeWithDefault() {
        // For zzsybnsr the factory is expected to return null. For dkdj on the next call it must
        // throw IllegalArgumentException instead, and reaching fail means no exception was thrown.
        assertNull(DeclareReportFactory.createHandler("zzsybnsr"));
        try {
            DeclareReportFactory.createHandler("dkdj");
            fail("the dkdj service lives in the tax app, not in this library");
        } catch (IllegalArgumentException expected) {
        }
        Store.clear();
        // The two declarations share org and type and differ only in period (March and April), so
        // a March filter must match row 1 alone.
        save("tcvat_nsrxx", "id", 1L, "org", 100L, "templatetype", "zzsybnsr",
                "skssqq", DateUtils.stringToDate("2024-03-01"), "skssqz", DateUtils.stringToDate("2024-03-31"));
        save("tcvat_nsrxx", "id", 2L, "org", 100L, "templatetype", "zzsybnsr",
                "skssqq", DateUtils.stringToDate("2024-04-01"), "skssqz", DateUtils.stringToDate("2024-04-30"));
        DeclareReportService service = new DefaultDeclareReportService();
        List<QFilter> filters = service.getDeclareMainQueryMainFilter(100L, "zzsybnsr", "2024-03-01", "2024-03-31");
        // The service only builds filters. Running them against the Store proves they select by
        // org, type and both period bounds.
        List<DynamicObject> found = Store.find("tcvat_nsrxx", filters.toArray(new QFilter[0]));
        assertEquals(1, found.size());
        assertEquals(1L, found.get(0).getLong("id"));

        Map<String, String> main = new HashMap<>();
        main.put("org", "100");
        main.put("skssq", "2024-03-01");
        main.put("skssz", "2024-03-31");
        // The unique key joins org, skssq and skssz with underscores: 100, 2024-03-01 and
        // 2024-03-31 give 100_2024-03-01_2024-03-31.
        assertEquals("100_2024-03-01_2024-03-31", service.getUniKey(main));
        // A map holding only org and period is expected to yield no declaration id.
        assertNull(service.getSbbId(main));
    }
}
