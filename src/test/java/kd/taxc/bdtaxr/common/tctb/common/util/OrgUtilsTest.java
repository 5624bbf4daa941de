/*
 * Tests OrgUtils against a Store that setUp empties and reseeds before every test. The seed data
 * is four orgs and one summary org group for tax type zzs. The tests cover group declaration
 * lookups, org trees built into a TreeView, F7 org-selection filters for forms and reports, and
 * the OrgF7CustomPlugin filter. Filter results are checked by running the produced QFilters over
 * bos_org with QueryServiceHelper. tearDown clears Permissions, because some tests grant the
 * current user a narrowed set of orgs that would otherwise carry into later tests.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import static kd.taxc.bdtaxr.common.testdata.Orgs.form;
import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.context.RequestContext;
import kd.bos.host.Permissions;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.plugin.OrgF7CustomPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class OrgUtilsTest {

    /**
     * The queried period is March 2026, which falls after the group's effectdate of 2026-01-01.
     */
    private final Date march1 = DateUtils.stringToDate("2026-03-01");
    private final Date march31 = DateUtils.stringToDate("2026-03-31");

    @Before
    public void setUp() {
        Store.clear();
        // Arguments are id, name, tax org status, taxpayer flag and (taxtype, enable) pairs. Org
        // 300 has status "0" and no pairs, so it gets no tax main row. Org 400 is saved with
        // istaxpayer false.
        org(100L, "深圳分公司", "1", true, "zzs", "1");
        org(200L, "广州分公司", "1", true, "zzs", "1");
        org(300L, "停用公司", "0", true);
        org(400L, "个体户", "1", false, "zzs", "1");
        // Makes 200 a child of 100 in bos_org. The tree test expects this as the only nested node.
        Store.byId("bos_org", 200L).set("parent", ref("bos_org", 100L));
        // The latest group has 100 as its root (parentid "0", declaration "2") and 200 beneath it
        // (parentid "100", declaration "3"). Both rows carry collectorg "100".
        save("tctb_org_group_latest", "status", "2", "billstatus", "C", "taxtype", "zzs", "summaryorgtype", "1",
                "effectdate", DateUtils.stringToDate("2026-01-01"), "orgrow", entry(
                        row("orgrow", "orgid", ref("bos_org", 100L), "orgname", "深圳分公司", "declaration", "2", "collectorg", "100", "parentid", "0"),
                        row("orgrow", "orgid", ref("bos_org", 200L), "orgname", "广州分公司", "declaration", "3", "collectorg", "100", "parentid", "100")));
    }

    @After
    public void tearDown() {
        Permissions.clear();
    }

    /**
     * Returns the ids of the bos_org rows matched by the filters, in query order, so assertions
     * compare ordered lists.
     */
    private static List<Long> orgIds(List<QFilter> filters) {
        return QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0])).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    public void orgGroupDeclarationPlanAndDetails() {
        // The group row for 200 carries declaration "3". Org 400 is in no group row, and its
        // expected value is "1".
        assertEquals("3", OrgUtils.getOrgGroupDeclaration(200L, "zzs", march1, march31));
        assertEquals("1", OrgUtils.getOrgGroupDeclaration(400L, "zzs", march1, march31));
        assertEquals(Arrays.asList(100L, 200L), OrgUtils.getOrgGroupDetails(100L, "zzs", march1, march31));
        // From 100 and 200, only 200 is expected back: the row whose parentid points at 100.
        assertEquals(Collections.singletonList(200L), OrgUtils.filterOrgGroupSubOrg(Arrays.asList(100L, 200L), "zzs", march1, march31));
        // The expected text is read from the builder the call returns, after a builder is passed
        // in. It names 200 as summarised under 100.
        assertEquals("请注意，【广州分公司】税务组织为【深圳分公司】税务组织的被汇总组织，请确认是否继续?\r\n",
                OrgUtils.getfzybqyMessage("zzsybnsr_ybhz", "200", "2026-03-01", "2026-03-31", new StringBuilder()).toString());
    }

    @Test
    public void orgTreesThroughTheOrgService() {
        FormView view = form("tcvat_declare_home", "tcvat");
        TreeView tree = new TreeView("orgtree", view);
        OrgUtils.buildOrgTree(view, tree, view.getPageCache());
        // The expected root nodes are 100, 300 and 400. Org 300 is listed although its tax org
        // status is "0", and 200 is nested under 100 through its bos_org parent.
        assertEquals(Arrays.asList("100", "300", "400"), tree.getNodes().stream().map(n -> n.getId()).collect(Collectors.toList()));
        assertEquals("200", tree.getNodes().get(0).getChildren().get(0).getId());
        assertEquals("停用公司", OrgUtils.getOrgNameById("300"));

        // Only 200 and 400 are granted. After the group detail tree is rebuilt into the same
        // TreeView, the test expects one root node with the focus on 400.
        Permissions.grant(RequestContext.get().getCurrUserId(), Arrays.asList(200L, 400L));
        OrgUtils.buildOrgGroupDetailTree(view, tree, view.getPageCache(), "zzs");
        assertEquals("400", tree.getFocusNode().getId());
        assertEquals(1, tree.getNodes().size());
    }

    @Test
    public void orgF7ListsTaxpayerOrgsWithTaxMainAndPermission() {
        FormView view = form("tcvat_rule_deduct", "tcvat");
        ListShowParameter f7 = new ListShowParameter();
        // On tcvat_rule_deduct the expected ids are 100, 200 and 400. Org 300, which has no tax
        // main row, is absent.
        OrgUtils.addFilterByConditionBeforeF7Select(new BeforeF7SelectEvent(view, f7), view, null, null, null);
        assertEquals(Collections.singletonList("kd.taxc.bdtaxr.common.plugin.OrgF7CustomPlugin"), f7.getCustPlugins());
        assertEquals(Arrays.asList(100L, 200L, 400L), orgIds(f7.getListFilterParameter().getQFilters()));

        view = form("tcvat_declare_home", "tcvat");
        f7 = new ListShowParameter();
        OrgUtils.addFilterByConditionBeforeF7Select(new BeforeF7SelectEvent(view, f7), view, null, null, null);
        // The declare home form is expected to leave out 400 as well, the org saved with
        // istaxpayer false.
        assertEquals(Arrays.asList(100L, 200L), orgIds(f7.getListFilterParameter().getQFilters()));

        // The plugin reuses the filters from the declare home F7. With only 200 granted, its
        // setFilter is expected to narrow them to 200.
        Permissions.grant(RequestContext.get().getCurrUserId(), Collections.singletonList(200L));
        OrgF7CustomPlugin plugin = new OrgF7CustomPlugin();
        plugin.setView(form("bos_org_f7", "tcvat"));
        SetFilterEvent e = new SetFilterEvent(plugin, f7.getListFilterParameter().getQFilters());
        plugin.setFilter(e);
        assertEquals(Collections.singletonList(200L), orgIds(e.getQFilters()));
    }

    @Test
    public void reportOrgFilterOfAnAllOrgsUserListsTheEnabledOrgs() {
        FormView form = form("tcvat_report", "tcvat");
        ReportView view = new ReportView(form.getFormShowParameter());
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view);
        OrgUtils.addFilterByConditionBeforeF7Select(e, view, null, null, null);
        // The report filter is expected to match all four bos_org rows, each saved with enable
        // "1", including 300.
        assertEquals(Arrays.asList(100L, 200L, 300L, 400L), orgIds(e.getCustomQFilters()));
    }
}
