/*
 * Seeds the Store with an org, its bastax_taxorg row and, when categories are given, a
 * tctb_tax_main row with one category entry per pair, and builds bare FormViews for tests.
 */
package kd.taxc.bdtaxr.common.testdata;

import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

/** Test data: tax orgs (bos_org, bastax_taxorg) and their tax main rows (tctb_tax_main). */
public final class Orgs {

    private Orgs() {
    }

    /** An org, its tax org (status "1" enabled) and, given categories (taxtype, enable pairs), its tax main row. */
    public static void org(long id, String name, String status, boolean taxpayer, String... categories) {
        // The bos_org row is saved before the refs below, so ref finds the stored row rather than
        // building a detached one.
        save("bos_org", "id", id, "number", "ORG" + id, "name", name, "enable", "1");
        DynamicObject taxOrg = save("bastax_taxorg", "org", ref("bos_org", id), "status", status, "istaxpayer", taxpayer);
        if (categories.length > 0) {
            // Categories must come in (taxtype, enable) pairs. The integer division drops an odd
            // trailing value; for example, three values give one row.
            DynamicObject[] rows = new DynamicObject[categories.length / 2];
            for (int i = 0; i < rows.length; i++) {
                // Every category row is stamped taxpayertype "ybnsr", whatever arguments are
                // passed.
                rows[i] = row("categoryentryentity", "taxtype", categories[2 * i], "enable", categories[2 * i + 1], "taxpayertype", "ybnsr");
            }
            // A tax main row is saved only when categories are given, so org(300L, ...) in the
            // tests produces none.
            save("tctb_tax_main", "orgid", ref("bos_org", id), "taxorg", taxOrg, "status", "C", "enable", "1",
                    "taxationsys", 1L, "categoryentryentity", entry(rows));
        }
    }

    /**
     * Form id and app id are set on the show parameter, and the data model is keyed by the same
     * form id.
     */
    public static FormView form(String formId, String appId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setAppId(appId);
        return new FormView(p, new FormDataModel(formId));
    }
}
