/*
 * Seeds two apps and per-org parameter rows that point at the apps by id, and sets org 100 on the
 * request context. It then reads the rows through SystemParamUtil by app number: the
 * zero-declaration flag per org, a single value, a batch over several orgs and the overseas-tax
 * check.
 */
package kd.taxc.bdtaxr.common.util.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.context.RequestContext;
import kd.bos.host.Store;

public class SystemParamUtilTest {

    private static void row(String entity, String json) throws Exception {
        Store.save(entity, ExampleHost.toObject(entity, JSON.parseObject(json)));
    }

    @Before
    public void setUp() throws Exception {
        Store.clear();
        // getAppParameter below takes no org id; 100 is also the org of the only declaredays row.
        RequestContext.get().setOrgId(100L);
        row("bos_devportal_bizapp", "{'id': 'APP-TCVAT', 'number': 'tcvat'}");
        row("bos_devportal_bizapp", "{'id': 'APP-TCTB', 'number': 'tctb'}");
        row("bos_sys_appparam", "{'appid': 'APP-TCVAT', 'orgid': 100, 'key': 'zerodeclare', 'value': true}");
        row("bos_sys_appparam", "{'appid': 'APP-TCVAT', 'orgid': 200, 'key': 'zerodeclare', 'value': false}");
        row("bos_sys_appparam", "{'appid': 'APP-TCVAT', 'orgid': 100, 'key': 'declaredays', 'value': 15}");
        // Only org 300 has enableoverseastax, under the tctb app, so it is the one overseas org.
        row("bos_sys_appparam", "{'appid': 'APP-TCTB', 'orgid': 300, 'key': 'enableoverseastax', 'value': true}");
    }

    @Test
    public void zeroDeclareAndAppParametersPerOrg() {
        assertTrue(SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", 100L));
        assertFalse(SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", 200L));
        // not set for the org, or no app named: not a zero declaration
        assertFalse(SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", 300L));
        assertFalse(SystemParamUtil.getZeroDeclareParameter("", "zerodeclare", 100L));

        // The stored 15 is expected back as a Long.
        assertEquals(15L, SystemParamUtil.getAppParameter("tcvat", "declaredays"));
        Map<Long, Object> batch = SystemParamUtil.getAppParameterBatch("tcvat", "zerodeclare", Arrays.asList(100L, 200L, 300L));
        assertEquals(Boolean.TRUE, batch.get(100L));
        assertEquals(Boolean.FALSE, batch.get(200L));
        // An org with no row for the key is left out of the batch map, not mapped to null.
        assertFalse(batch.containsKey(300L));

        assertTrue(SystemParamUtil.isOverseasTaxOrg(300L));
        assertFalse(SystemParamUtil.isOverseasTaxOrg(100L));
    }
}
