/*
 * Checks menu routing in TaxDeclareRouteHelper and its conversion of cell keys between two-level
 * and three-level declaration models. setUp builds a chain of views (portal, app page, home page)
 * linked by parent page ids. Menus clicked from the home view are expected to open their forms on
 * the app view. The menu rows carry JSON params naming the route and whether it opens a form or a
 * list.
 */
package kd.taxc.bdtaxr.common.taxdeclare.route;

import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public class TaxDeclareRouteHelperTest {

    private FormView appView;
    private FormView home;

    /**
     * The only link between views is the page id and parent page id set here, so these ids decide
     * where a clicked menu shows its form.
     */
    private static FormView view(String formId, String pageId, String parentPageId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setPageId(pageId);
        p.setParentPageId(parentPageId);
        return new FormView(p, new FormDataModel(formId));
    }

    @Before
    public void setUp() {
        Store.clear();
        save("bos_devportal_bizapp", "id", "APP1", "number", "tcnfep");
        save("bos_devportal_appmenu", "id", "M1", "bizapp", "tcnfep", "name", "扣缴申报", "formid", "bdtaxr_dyn_route_show",
                "params", "{\"routename\":\"tcnfep_kj\",\"routetype\":\"form\"}");
        save("bos_devportal_appmenu", "id", "M2", "bizapp", "tcnfep", "name", "扣缴申报列表", "formid", "bdtaxr_dyn_route_show",
                "params", "{\"routename\":\"tcnfep_kj\",\"routetype\":\"list\"}");
        // The portal view is built only so that APP1root has a parent page. Its result is not
        // kept.
        view("bos_portal", "root", null);
        appView = view("tcnfep_app", "APP1root", "root");
        home = view("tcnfep_home", "home1", "APP1root");
    }

    @Test
    public void menuOpensTheFormOfTheAppsModelVersion() {
        // With a tcnfep route configuration at version 3.0, the form route resolves to
        // tcnfep_kj_declare_new. The menu's name becomes the caption, and the page id is the menu
        // id followed by root.
        save("tpo_sbmodel_route_conf", "taxappid", "tcnfep", "version", "3.0");
        TaxDeclareRouteHelper.dynMenuClick("tcnfep", "M1", home);
        FormShowParameter shown = appView.getShownForms().get(0);
        assertEquals("tcnfep_kj_declare_new", shown.getFormId());
        assertEquals("扣缴申报", shown.getCaption());
        assertEquals("M1root", shown.getPageId());
    }

    @Test
    public void listMenuOpensTheTwoLevelListByDefault() {
        // No route configuration is saved here, so the list route falls back to bos_list showing
        // tcnfep_kj_declare_main.
        TaxDeclareRouteHelper.dynMenuClick("tcnfep", "M2", home);
        ListShowParameter shown = (ListShowParameter) appView.getShownForms().get(0);
        assertEquals("bos_list", shown.getFormId());
        assertEquals("tcnfep_kj_declare_main", shown.getBillFormId());
    }

    @Test
    public void cellKeysConvertBetweenModels() {
        // Two-level keys are table#row#field. Three-level keys join table and row, then prefix the
        // field with the table: tcvat_zb#1#amount becomes tcvat_zb_1#tcvat_zb_amount and back. The
        // nsrxx field nsrmc maps to tpo_declare_main_tsc#org, whose reverse gives org, so that
        // pair is not a round trip.
        assertEquals("tcvat_zb_1#tcvat_zb_amount", TaxDeclareRouteHelper.convertToThreeKey("tcvat_zb#1#amount"));
        assertEquals("tcvat_zb#1#amount", TaxDeclareRouteHelper.convertToTwoKey("tcvat_zb_1#tcvat_zb_amount"));
        assertEquals("tpo_declare_main_tsc#org", TaxDeclareRouteHelper.convertToThreeKey("tcvat_nsrxx#1#nsrmc"));
        assertEquals("tcvat_nsrxx#1#org", TaxDeclareRouteHelper.convertToTwoKey("tpo_declare_main_tsc#org"));
    }
}
