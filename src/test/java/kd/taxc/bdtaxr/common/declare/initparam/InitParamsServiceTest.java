/*
 * Checks the business parameters that InitParamsService chooses by template type and builds from a
 * request. They come from previous declarations, account summaries, tax registration, organisation
 * groups and invoice lines saved in the Store. setUp clears the Store and saves a three-level
 * administrative division chain: 19, then 407, then 4071. The helpers request, declaration and
 * taxMain build the shared inputs. taxMain puts fields for organisation 100 and its status values
 * ahead of the caller's pairs.
 */
package kd.taxc.bdtaxr.common.declare.initparam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.formula.biz.impl.TotfWhsyjsfInitParams;
import kd.taxc.bdtaxr.common.testdata.Rows;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class InitParamsServiceTest {

    @Before
    public void setUp() {
        Store.clear();
        Rows.save("bd_admindivision", "id", 19L, "level", "1");
        Rows.save("bd_admindivision", "id", 407L, "level", "2", "parent", Rows.ref("bd_admindivision", 19L));
        Rows.save("bd_admindivision", "id", 4071L, "level", "3", "parent", Rows.ref("bd_admindivision", 407L));
    }

    /**
     * The request id 501 comes back as currentSbbid.
     */
    static DeclareRequestModel request(String type, String start, String end) {
        DeclareRequestModel model = new DeclareRequestModel();
        model.setId(501L);
        model.setOrgId(100L);
        model.setTemplateType(type);
        model.setSkssqq(start);
        model.setSkssqz(end);
        model.setBusinessMap(new HashMap<>());
        return model;
    }

    /**
     * A saved declaration carries organisation 100, a type and period dates parsed from yyyy-MM-dd
     * strings.
     */
    static DynamicObject declaration(String type, String start, String end) {
        return Rows.save("tcvat_nsrxx", "org", 100L, "type", type,
                "skssqq", DateUtils.stringToDate(start), "skssqz", DateUtils.stringToDate(end));
    }

    static DynamicObject taxMain(Object... kv) {
        Object[] all = new Object[kv.length + 8];
        // The fixed prefix is four name-value pairs in eight slots, and the caller's pairs follow
        // from offset 8, so taxMain("registeraddress", "4071") yields ten elements.
        System.arraycopy(new Object[]{"orgid", 100L, "status", "C", "enable", "1", "taxationsys", 1L}, 0, all, 0, 8);
        System.arraycopy(kv, 0, all, 8, kv.length);
        return Rows.save("tctb_tax_main", all);
    }

    @Test
    public void quarterlyVatDeclarationParameters() {
        // The prior quarter's declaration for 2023 Q4 is expected back as presbbid, and its start
        // date as prestartDate.
        DynamicObject previous = declaration("zzsybnsr", "2023-10-01", "2023-12-31");
        // The summary for 2024-02, the middle month of the requested quarter, supplies deadline
        // and middlePeriod.
        Rows.save("tcvat_account_summary", "org", 100L, "taxperiod", "2024-02", "deadline", "ajsb");
        // The registration address points at the level-3 division from setUp; the expected flags
        // are isshenzhen true and ischongqing false.
        taxMain("registeraddress", "4071");

        Map<String, String> param = InitParamsService.getInitParams("zzsybnsr")
                .buildBizParam(request("zzsybnsr", "2024-01-01", "2024-03-31"));

        assertEquals(previous.getPkValue().toString(), param.get("presbbid"));
        assertEquals("1", param.get("type"));
        assertEquals("ajsb", param.get("deadline"));
        assertEquals("2024-02", param.get("middlePeriod"));
        assertEquals("2023-10-01", param.get("prestartDate"));
        assertEquals("1", param.get("income"));
        assertEquals("0", param.get("diff"));
        assertEquals("true", param.get("isshenzhen"));
        assertEquals("false", param.get("ischongqing"));
        assertEquals("501", param.get("currentSbbid"));
    }

    @Test
    public void prepayBranchReadsItsCollectingOrgsData() {
        // Organisation 100 is a member row whose collectorg is 200, so its income and diff are
        // taken from the summary saved for organisation 200.
        Rows.save("tctb_org_group_latest", "status", "2", "taxtype", "zzs", "summaryorgtype", "1",
                "effectdate", DateUtils.stringToDate("2023-01-01"), "orgrow", Rows.entry(
                        Rows.row("orgrow", "orgid", Rows.ref("bos_org", 200L), "declaration", "2", "collectorg", "200"),
                        Rows.row("orgrow", "orgid", Rows.ref("bos_org", 100L), "declaration", "3", "collectorg", "200")));
        Rows.save("tcvat_hz_account_summary", "org", 200L, "taxpayertype", "zzsybnsr_yz_zjg",
                "startdate", DateUtils.stringToDate("2024-01-01"), "enddate", DateUtils.stringToDate("2024-01-31"));

        Map<String, String> param = InitParamsService.getInitParams("zzsybnsr_yz_fzjg")
                .buildBizParam(request("zzsybnsr_yz_fzjg", "2024-01-01", "2024-01-31"));

        assertEquals("1", param.get("income"));
        assertEquals("0", param.get("diff"));
    }

    @Test
    public void groupAmountsCountTheMembersOfAGroupInForce() {
        Rows.save("tctb_org_group_latest", "status", "2", "taxtype", "zzs", "effectdate", DateUtils.stringToDate("2023-01-01"),
                "orgrow", Rows.entry(Rows.row("orgrow", "orgid", Rows.ref("bos_org", 200L), "collectorg", "100")));
        // Organisation 200 is a group member collected by 100; its January bill links the 300.00
        // invoice through dataid, and ybamount sums that amount for organisation 100.
        DynamicObject invoice = Rows.save("rim_inv_special", "invoice_amount", new BigDecimal("300.00"));
        Rows.save("til_jxdk_ncpjsdk_bill", "org", 200L, "taxperiod", DateUtils.stringToDate("2024-01-15"), "datasources", "4",
                "entryentity", Rows.entry(Rows.row("entryentity", "dataid", invoice.getPkValue())));

        Map<String, String> param = InitParamsService.getInitParams("zzsybnsr")
                .buildBizParam(request("zzsybnsr", "2024-01-01", "2024-01-31"));

        assertEquals("300.00", param.get("ybamount"));
    }

    @Test
    public void cultureFeeParameters() {
        DynamicObject january = declaration("whsyjsf", "2024-01-01", "2024-01-31");
        DynamicObject rate = Rows.save("bd_taxrate", "number", "0096");
        // The entry's amountrate of 0.03 holds from 2023 to 2099, and rate comes back with six
        // decimals as 0.030000.
        taxMain("qtsfentity", Rows.entry(Rows.row("qtsfentity", "collectrate", rate, "taxperiod", "month",
                "amountrate", new BigDecimal("0.03"), "effectivestart", DateUtils.stringToDate("2023-01-01"),
                "effectiveend", DateUtils.stringToDate("2099-12-31"))));
        DeclareRequestModel request = request("whsyjsf", "2024-02-01", "2024-02-29");
        // The billno placed in the business map passes through to the parameters unchanged.
        request.getBusinessMap().put("billno", "WH-1");

        DefaultInitParams initParams = InitParamsService.getInitParams("whsyjsf");
        Map<String, String> param = initParams.buildBizParam(request);

        assertTrue(initParams instanceof TotfWhsyjsfInitParams);
        // The January declaration is the one before the February request, so it becomes lastsbbid,
        // and month is 2 from the request's start.
        assertEquals(january.getPkValue().toString(), param.get("lastsbbid"));
        assertEquals("0.030000", param.get("rate"));
        assertEquals("WH-1", param.get("billno"));
        assertEquals("2", param.get("month"));
        assertEquals("100", param.get("orgid"));
    }
}
