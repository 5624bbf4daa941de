/*
 * Tests TaxcPrivacyHelper masking values by a pcs_desensitize_rule (keep prefix and suffix
 * characters, mask the rest) and by an enabled pcs_desensitize_field setting, listing an entity's
 * privacy fields, and setting the view control that reveals a masked field.
 */
package kd.taxc.bdtaxr.common.helper;

import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public class TaxcPrivacyHelperTest {

    private DynamicObject declare;

    @Before
    public void setUp() {
        Store.clear();
        // The mobile rule sets no maskchar, and the expected output shows '*' is used then; the
        // taxno rule masks with '#'.
        save("pcs_desensitize_rule", "number", "mobile", "prefix", 3, "suffix", 4);
        save("pcs_desensitize_rule", "number", "taxno", "prefix", 2, "suffix", 2, "maskchar", "#");
        save("pcs_desensitize_field", "entitynumber", "tcvat_nsrxx", "fieldkey", "nsrsbh", "scene", "FORM",
                "enable", Boolean.TRUE, "desensitizerule", "taxno");
        declare = save("tcvat_nsrxx", "nsrsbh", "91440300MA5F000001", "nsrmc", "深圳测试有限公司");
    }

    @Test
    public void valuesDesensitisedByRuleAndByFieldSetting() {
        // 11 characters: "138" kept, the last four "5678" kept, and the middle four masked.
        assertEquals("138****5678", TaxcPrivacyHelper.desensitizeByRule("13812345678", "mobile"));
        // An unknown rule returns the value unchanged.
        assertEquals("13812345678", TaxcPrivacyHelper.desensitizeByRule("13812345678", "unknown"));
        // 18 characters: two kept at each end and 14 masked with '#'.
        assertEquals("91##############01", TaxcPrivacyHelper.desensitizeByMeta("tcvat_nsrxx", "nsrsbh", declare));
        // nsrmc has no field setting, so it is returned as is.
        assertEquals("深圳测试有限公司", TaxcPrivacyHelper.desensitizeByMeta("tcvat_nsrxx", "nsrmc", declare));
        // The plain string form with 8 characters gives 2 kept, 4 masked and 2 kept.
        assertEquals("12####78", TaxcPrivacyHelper.desensitizeByMeta("tcvat_nsrxx", "nsrsbh", "12345678"));
    }

    @Test
    public void privacyFieldsAndTheirToggle() {
        assertTrue(TaxcPrivacyHelper.isPrivacyProp("tcvat_nsrxx", "nsrsbh"));
        assertFalse(TaxcPrivacyHelper.isPrivacyProp("tcvat_nsrxx", "nsrmc"));
        // Only the one enabled, configured field is listed.
        List<String> fields = TaxcPrivacyHelper.getPrivacyProp("tcvat_nsrxx").stream()
                .map(TaxcPrivacyHelper.PrivacyFieldVo::getField).collect(Collectors.toList());
        assertEquals(java.util.Collections.singletonList("nsrsbh"), fields);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_nsrxx_list");
        FormView view = new FormView(parameter, new FormDataModel("tcvat_nsrxx_list"));
        TaxcPrivacyHelper.setSmallEyes(view, "nsrsbh");
        String shown = view.getMessages().get(0);
        // The message text shows the control metadata set on the field: privacy on and details
        // allowed.
        assertTrue(shown, shown.startsWith("control metadata: nsrsbh {item={privacy={"));
        assertTrue(shown, shown.contains("canshowdetail=true") && shown.contains("isprivacy=true"));
    }
}
