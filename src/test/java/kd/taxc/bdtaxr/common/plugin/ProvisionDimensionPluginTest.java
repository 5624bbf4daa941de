/*
 * Drives ProvisionDimensionPlugin on a tcvat_accrual_bill form opened under a portal page. It
 * checks how the accounting org and business dimension fields follow the provision share plan of
 * the bill's tax org. setUp loads orgs, org take-data links, a mapping plan over bd_project with
 * its project mappings, and share plan 61 for org 100 and tax category 1. The plan's rule
 * provisions by accountorg and businessdimension. The tests open the bill through openBill, act
 * through f7Select, click and listSelect, and read back model values, visibility, must-input flags
 * and recorded messages. The last test replays the flow from a JSON scenario file and reads what
 * it prints.
 */
package kd.taxc.bdtaxr.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;

public class ProvisionDimensionPluginTest {

    @Before
    public void setUp() throws Exception {
        Store.clear();
        FormView.clearForms();
        // Tax org 100 has three links. Org 130 is default but ended 2020-12-31, 110 is default
        // with no end, and 120 is not default. Only projects 701 and 702 are mapped to org 100 and
        // category 1, and 703 has no mapping.
        ExampleHost.loadData(JSON.parseObject("{"
                + "'bos_org':[{'id':100,'number':'SZ01','name':'深圳税务'},{'id':110,'number':'SZ-ACC','name':'深圳核算'},{'id':120,'number':'SZ-ACC2','name':'深圳核算二'},{'id':130,'number':'GZ','name':'广州'}],"
                + "'tctb_org_takedata':[{'taxorg':100,'org':130,'orgfun':'10','isdefault':true,'enddate':'2020-12-31'},{'taxorg':100,'org':110,'orgfun':'10','isdefault':true},{'taxorg':100,'org':120,'orgfun':'10'},{'taxorg':200,'org':130,'orgfun':'10'}],"
                + "'bos_entityobject':[{'id':'bd_project','number':'bd_project','name':'项目'}],"
                + "'tctb_orgmapping_plan':[{'id':51,'mapobject':{'entity':'bos_entityobject','id':'bd_project'}}],"
                + "'tctb_orgmapping':[{'taxorg':100,'taxcategory':1,'business':'bd_project','businessid':701},{'taxorg':100,'taxcategory':1,'business':'bd_project','businessid':702}],"
                + "'bd_project':[{'id':701,'number':'P1','name':'项目一','enable':'1','status':'C'},{'id':702,'number':'P2','name':'项目二','enable':'1','status':'C'},{'id':703,'number':'P3','name':'项目三','enable':'1','status':'C'}],"
                + "'tctb_provision_shareplan':[{'id':61,'orgentity':[{'org':{'entity':'bos_org','id':100}}],'taxcategory':1,'taxationsys':1,"
                + " 'isprovision':true,'isdeclare':false,'ruleentity':[{'rule':{'entity':'tctb_provision_rule','id':81,'isdimprovision':true,"
                + " 'provisiondimension':'accountorg,businessdimension','businessdimension':[{'fbasedataid':{'entity':'tctb_orgmapping_plan','id':51}}]}}]}]}"));
        // Each control is keyed by field. For BasedataEdit, the text after the colon names the
        // entity the field refers to.
        Map<String, String> controls = new HashMap<>();
        controls.put("accountorg", "BasedataEdit:bos_org");
        controls.put("bizdimensiontype", "BasedataEdit:bos_entityobject");
        controls.put("bizdimensionname", "TextEdit");
        FormView.registerControls("tcvat_accrual_bill", controls);
    }

    /** The bill opened from the portal, with a tax org and a tax category. */
    private static FormView openBill() {
        FormView portal = FormView.open(param("bos_portal", null), new FormDataModel("bos_portal"), Collections.emptyList(), null);
        BillModel model = new BillModel("tcvat_accrual_bill");
        model.getDataEntity().set("org", Store.byId("bos_org", 100L));
        // The tax category is a blank object given only id 1, the category that plan 61 and the
        // org mappings use.
        model.getDataEntity().set("taxcategory", Store.copy(new DynamicObject()));
        model.getDataEntity().getDynamicObject("taxcategory").set("id", 1L);
        // The portal's page id becomes the bill's parent, and ProvisionDimensionPlugin is the only
        // plugin attached to the bill.
        return FormView.open(param("tcvat_accrual_bill", portal.getPageId()), model,
                Collections.singletonList(ProvisionDimensionPlugin.class.getName()), null);
    }

    private static FormShowParameter param(String formId, String parentPageId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setParentPageId(parentPageId);
        return p;
    }

    @Test
    public void billShowsDimensionsByThePlansFiltersTheF7AndTakesTheDimensionChosen() {
        FormView bill = openBill();

        // The account org defaults to 110, the default link that has not ended, so the expired 130
        // is skipped. The dimension type comes from mapping plan 51.
        assertEquals(110L, ((DynamicObject) bill.getModel().getValue("accountorg")).getLong("id"));
        assertEquals("bd_project", ((DynamicObject) bill.getModel().getValue("bizdimensiontype")).getString("id"));
        // With plan 61 present, both fields are shown and required. The second test shows them
        // hidden once the plans are cleared.
        assertEquals(Boolean.TRUE, bill.isVisible("accountorg"));
        assertEquals(Boolean.TRUE, bill.isVisible("bizdimensionname"));
        assertTrue(((BasedataEdit) bill.getControl("accountorg")).isMustInput());
        assertTrue(((TextEdit) bill.getControl("bizdimensionname")).isMustInput());

        bill.f7Select("accountorg", -1, 120L);
        // The accountorg F7 lists only 110 and 120, the links of tax org 100 that have not ended.
        // Choosing 120 is taken into the model.
        assertTrue(bill.getMessages().toString(), bill.getMessages().get(0).endsWith("rows [110, 120]"));
        assertEquals(120L, ((DynamicObject) bill.getModel().getValue("accountorg")).getLong("id"));

        bill.click("bizdimensionname");
        // Clicking the dimension name opens a bd_project list filtered to 701 and 702.
        assertTrue(bill.getMessages().get(1), bill.getMessages().get(1).contains("bill bd_project filter [id in (701,702)]"));
        // Both 702 and 703 are returned from the list, and the model takes 702's name and id.
        bill.listSelect("bd_project", Arrays.asList(702L, 703L));
        assertEquals("项目二", bill.getModel().getValue("bizdimensionname"));
        assertEquals(702L, bill.getModel().getValue("bizdimensionid"));
    }

    @Test
    public void orgWithoutPlanHidesTheDimensionsAndTheF7AsksForATaxOrgFirst() {
        // Emptying the share plan rows leaves org 100 with no plan before the bill opens.
        Store.rows("tctb_provision_shareplan").clear();
        FormView bill = openBill();
        assertEquals(Boolean.FALSE, bill.isVisible("accountorg"));
        assertEquals(Boolean.FALSE, bill.isVisible("bizdimensiontype"));
        assertEquals(null, bill.getModel().getValue("accountorg"));

        // With the org cleared, the F7 is refused with an error asking for a tax org first, and
        // then recorded as cancelled.
        bill.getModel().setValue("org", null);
        bill.f7Select("accountorg", -1, null);
        assertEquals(Arrays.asList("error: 请先选中税务组织", "F7 cancelled: accountorg"), bill.getMessages());
    }

    @Test
    public void scenarioRunsFromTheStart() throws Exception {
        // System.out is swapped for a UTF-8 buffer so the Chinese names print comparably. The
        // finally block restores it even if main throws.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.out;
        System.setOut(new java.io.PrintStream(out, true, "UTF-8"));
        try {
            ExampleHost.main(new String[]{"example/provision-dimension.json"});
        } finally {
            System.setOut(old);
        }
        String printed = out.toString("UTF-8");
        // The scenario is expected to reach the same accountorg filter and to pick project 701.
        assertTrue(printed, printed.contains("F7 list: bos_listf7 bill bos_org filter [id in (110,120)] rows [110, 120]"));
        assertTrue(printed, printed.contains("bizdimensionname=项目一 bizdimensionid=701"));
    }
}
