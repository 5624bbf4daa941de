/*
 * Tests three utilities against the Store and RequestContext: scheduling a direct-declare job,
 * writing operation log rows to the app mapped from a tax type, and finding a pay due date from
 * province tax calendars reached through the tax organ hierarchy. setUp fixes the current user as
 * 7 and the org as 100, and the job and log assertions expect these values.
 */
package kd.taxc.bdtaxr.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class UtilsTest {

    @Before
    public void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(7L);
        RequestContext.get().setOrgId(100L);
    }

    @Test
    public void directDeclareJobIsDispatched() {
        // The params map is expected to be stored as a JSON string in the job's params field, with
        // one job row carrying the current user id.
        JobUtils.submitJob(Collections.singletonMap("declareIds", "1001,1002"));

        List<DynamicObject> jobs = Store.rows("sch_job");
        assertEquals(1, jobs.size());
        assertEquals("kd.taxc.tctb.formplugin.task.DirectDeclareTask", jobs.get(0).getString("taskclassname"));
        assertEquals("直连申报", jobs.get(0).getString("name"));
        assertEquals("BIZ", jobs.get(0).getString("jobtype"));
        assertEquals(7L, jobs.get(0).getLong("runbyuserid"));
        assertEquals("1001,1002", JSON.parseObject(jobs.get(0).getString("params")).getString("declareIds"));
    }

    @Test
    public void operationLogRowGoesToTheTaxTypesApp() {
        // zzs is expected to map to app tcvat and to use the explicit org 200.
        OperatorDialogUtils.operateDialog("zzs", "tcvat_nsrxx", "保存", "保存增值税申报表", 200L);
        // An unknown tax type writes no log row, so only two rows are expected.
        OperatorDialogUtils.operateDialog("nosuchtax", "tcvat_nsrxx", "保存", "不记录");
        // With no org argument, the row takes org 100 from the RequestContext.
        OperatorDialogUtils.operateDialogByAppid("tctb", "tctb_tax_main", "删除", "删除税务主体");

        List<DynamicObject> logs = Store.rows("bos_log_operation");
        assertEquals(2, logs.size());
        assertEquals("tcvat", logs.get(0).getString("bizappid"));
        assertEquals("tcvat_nsrxx", logs.get(0).getString("bizobjid"));
        assertEquals("保存增值税申报表", logs.get(0).getString("opdescription"));
        assertEquals(200L, logs.get(0).getLong("orgid"));
        assertEquals("tctb", logs.get(1).getString("bizappid"));
        assertEquals(100L, logs.get(1).getLong("orgid"));
    }

    @Test
    public void payDueDateComesFromTheProvinceTaxCalendar() throws Exception {
        // a branch office (parent 10) under a city organ at address 2, whose province is 1
        Store.save("bastax_taxorgan", ExampleHost.toObject("bastax_taxorgan",
                JSON.parseObject("{'id': 10, 'taxorganaddress': 2, 'parent': 0}")));
        // Organ 11 has its own address 5, yet the calendar rows are keyed by province 1, which is
        // reached through parent organ 10.
        Store.save("bastax_taxorgan", ExampleHost.toObject("bastax_taxorgan",
                JSON.parseObject("{'id': 11, 'taxorganaddress': 5, 'parent': 10}")));
        // The 2025 calendar has two rows for province 1. Only the taxtype "1" row has January 15
        // and June 16.
        Store.save("tpo_tax_calendar", ExampleHost.toObject("tpo_tax_calendar", JSON.parseObject("{'year': '2025',"
                + " 'entryentity': [{'taxtype': '2', 'methods': '2', 'provinces': 1, 'city': 0, 'january': '1月20日'},"
                + " {'taxtype': '1', 'methods': '2', 'provinces': 1, 'city': 0, 'january': '1月15日', 'june': '6月16日'}]}")));
        // The 2024 calendar has a June date that differs from 2025's, so the test can tell which
        // year's calendar is used.
        Store.save("tpo_tax_calendar", ExampleHost.toObject("tpo_tax_calendar", JSON.parseObject("{'year': '2024',"
                + " 'entryentity': [{'taxtype': '1', 'methods': '2', 'provinces': 1, 'city': 0, 'june': '6月17日'}]}")));

        // a December period is paid in January of the next year
        assertEquals("2025-01-15", DateUtils.format(PayDateUtils.getPayDate(null, 11L, "zzsybnsr", DateUtils.stringToDate("2024-12-31"))));
        // vehicle and vessel tax: the month the declaration is made
        assertEquals("2025-06-16", DateUtils.format(PayDateUtils.getPayDate(DateUtils.stringToDate("2025-06-03"), 11L, "ccxws",
                DateUtils.stringToDate("2024-12-31"))));
        // annual income tax report: 31 May of the next year, no calendar needed
        assertEquals("2025-05-31", DateUtils.format(PayDateUtils.getPayDate(null, 99L, "qysdsnb", DateUtils.stringToDate("2024-12-31"))));
        // an unknown tax organ has no due date
        assertNull(PayDateUtils.getPayDate(null, 99L, "zzsybnsr", DateUtils.stringToDate("2024-12-31")));
    }
}
