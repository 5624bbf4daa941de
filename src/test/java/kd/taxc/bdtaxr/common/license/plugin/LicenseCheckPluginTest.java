/*
 * Drives the licence-check form, bill, base and batch-import plugins to check how they refuse
 * organisations. setUp stores two orgs and links a tax organisation to SZ01 only. The form tests
 * open a FormView whose org field starts at org 100 and read the messages it shows. The import
 * test runs rows with a known org, an unknown org and no org through both import plugin variants.
 */
package kd.taxc.bdtaxr.common.license.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

public class LicenseCheckPluginTest {

    /**
     * Builds a bos_org object holding only id and number.
     */
    private static DynamicObject org(long id, String number) {
        DynamicObject org = new DynamicObject(new DynamicObjectType("bos_org"));
        org.set("id", id);
        org.set("number", number);
        return org;
    }

    @Before
    public void setUp() {
        Store.clear();
        Store.save("bos_org", org(100L, "SZ01"));
        Store.save("bos_org", org(200L, "GZ01"));
        // Only org 100 is linked to a tax organisation; GZ01 has none.
        DynamicObject taxOrg = new DynamicObject(new DynamicObjectType("bastax_taxorg"));
        taxOrg.set("org", org(100L, "SZ01"));
        Store.save("bastax_taxorg", taxOrg);
    }

    private static FormView open(String pluginClass, FormDataModel model) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_demo");
        parameter.setAppId("tcvat");
        // Because the org is set before the view opens, the opening itself already produces the
        // first error message.
        model.getDataEntity().set("org", Store.byId("bos_org", 100L));
        return FormView.open(parameter, model, Collections.singletonList(pluginClass), null);
    }

    @Test
    public void formRefusesOrgAndSetsOldOrgBack() {
        FormView view = open("kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin",
                new FormDataModel("tcvat_demo"));
        assertEquals(Collections.singletonList("error: 组织未激活tcvat应用许可，请联系管理员。"), view.getMessages());

        // Switching to org 200 adds a second error, and the field falls back to the previous
        // value, org 100.
        view.getModel().setValue("org", 200L);
        assertEquals(2, view.getMessages().size());
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));

        // Clearing the org adds no message and leaves the field null.
        view.getModel().setValue("org", null);
        assertEquals(2, view.getMessages().size());
        assertEquals(null, view.getModel().getValue("org"));
    }

    @Test
    public void billBaseAndZeroDeclarePagesRefuseOrg() {
        // Each short name is resolved under the license.plugin package. Every variant opened on a
        // BillModel shows exactly one error that starts with the not-activated text.
        for (String cls : Arrays.asList("common.AbstractLicenseCheckBillPlugin", "common.AbstractLicenseCheckBasePlugin",
                "zerodeclare.AbstractLicenseCheckFormPlugin", "zerodeclare.AbstractLicenseCheckBillPlugin",
                "zerodeclare.AbstractLicenseCheckBasePlugin")) {
            FormView view = open("kd.taxc.bdtaxr.common.license.plugin." + cls, new BillModel("tcvat_demo"));
            assertEquals(cls, 1, view.getMessages().size());
            assertTrue(view.getMessages().get(0).startsWith("error: 组织未激活"));
        }
    }

    /**
     * The concrete subclass only supplies the app id tcvat, which appears in the common variant's
     * refusal message.
     */
    static class CommonImport extends kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin {
        @Override
        public String getAppId() {
            return "tcvat";
        }
    }

    static class ZeroDeclareImport extends kd.taxc.bdtaxr.common.license.plugin.zerodeclare.AbstractLicenseCheckBatchImportPlugin {
        @Override
        public String getAppId() {
            return "tcvat";
        }
    }

    @Test
    public void importRefusesRowOfKnownOrUnknownOrgAndSavesRowWithoutOrg() {
        // These are the first-row failures for each plugin in turn: the common variant names the
        // app and the zero-declaration variant names the org number.
        List<String> expected = Arrays.asList("row 1 failed: 组织未激活tcvat应用许可，请联系管理员。",
                "row 1 failed: SZ01组织未激活税务云许可。");
        int i = 0;
        for (kd.bos.form.plugin.impt.BatchImportPlugin plugin : Arrays.asList(new CommonImport(), new ZeroDeclareImport())) {
            plugin.setBillFormId("tcvat_rule");
            List<ImportBillData> rows = new ArrayList<>(Arrays.asList(
                    new ImportBillData(JSON.parseObject("{\"number\":\"R1\",\"org\":{\"number\":\"SZ01\"}}"), 1, 1),
                    new ImportBillData(JSON.parseObject("{\"number\":\"R2\"}"), 2, 2)));
            ImportLogger logger = new ImportLogger();
            plugin.runSave(rows, logger);
            // The row without an org passes under both plugins. i moves on so each plugin is
            // checked against its own expected line.
            assertEquals(Arrays.asList(expected.get(i++), "row 2 passed"), logger.getLines());
        }
        // zero declaration: a row whose org number is not found has no licence either
        ZeroDeclareImport plugin = new ZeroDeclareImport();
        plugin.setBillFormId("tcvat_rule");
        ImportLogger logger = new ImportLogger();
        plugin.runSave(new ArrayList<>(Collections.singletonList(
                new ImportBillData(JSON.parseObject("{\"number\":\"R3\",\"org\":{\"number\":\"XX99\"}}"), 1, 1))), logger);
        assertEquals(Collections.singletonList("row 1 failed: XX99组织未激活税务云许可。"), logger.getLines());
        // Two rows are stored, both R2, one from each plugin run. R1 and R3 were refused and never
        // saved.
        assertEquals(2, QueryServiceHelper.query("tcvat_rule", "number", null).size());
        assertTrue(QueryServiceHelper.query("tcvat_rule", "number", null).stream().allMatch(r -> "R2".equals(r.getString("number"))));
    }
}
