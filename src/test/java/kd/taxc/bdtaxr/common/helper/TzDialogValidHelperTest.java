/*
 * Tests TzDialogValidHelper.validTzsmMustInput. When bdtaxr_param_setting_conf has tzsmbl "true",
 * each card row whose total differs from its origin amount needs a non-empty adjustment note. The
 * tests expect such rows to get a red font, the others black, an error message, and a false
 * result. setUp builds a tcvat_accdetail_list view with three card rows and a bare plugin bound to
 * it.
 */
package kd.taxc.bdtaxr.common.helper;

import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public class TzDialogValidHelperTest {

    private FormView view;
    private CardEntry card;
    private AbstractFormPlugin plugin;

    private static DynamicObject card(int seq, String total, String origin, String note) {
        return row("entryentitycard", "seq", seq, "cardtotalamount", new BigDecimal(total),
                "cardoriginamount", new BigDecimal(origin), "cardtzsm", note);
    }

    @Before
    public void setUp() {
        Store.clear();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_accdetail_list");
        FormDataModel model = new FormDataModel("tcvat_accdetail_list");
        // Row 1 is unchanged with no note, row 2 is changed with an empty note, and row 3 is
        // changed with a note.
        model.getDataEntity().set("entryentitycard", entry(card(1, "100.00", "100.00", null),
                card(2, "120.00", "100.00", ""), card(3, "80.00", "100.00", "进项转出调整")));
        view = new FormView(parameter, model);
        card = new CardEntry("entryentitycard");
        view.putControl(card);
        plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
    }

    @Test
    public void changedRowWithoutNoteIsMarkedWhenNotesAreRequired() {
        save("bdtaxr_param_setting_conf", "id", 10L, "tzsmbl", "true");
        assertFalse(TzDialogValidHelper.validTzsmMustInput(plugin));
        // The message is expected once, not once per failing row.
        assertEquals(Collections.singletonList("error: 调整说明为必填项，请录入值。"), view.getMessages());
        assertEquals("black", fc(0));
        // Only the changed row with an empty note turns red; a null note on an unchanged row is
        // fine.
        assertEquals("red", fc(1));
        assertEquals("black", fc(2));
    }

    @Test
    public void sameAmountOfAnotherScaleNeedsNoNote() {
        save("bdtaxr_param_setting_conf", "id", 10L, "tzsmbl", "true");
        // 100.00 and 100 differ only in scale; the test expects them to be treated as equal, so no
        // note is needed.
        view.getModel().getDataEntity().set("entryentitycard", entry(card(1, "100.00", "100", null)));
        assertTrue(TzDialogValidHelper.validTzsmMustInput(plugin));
    }

    @Test
    public void nothingCheckedWhenNotesAreOptionalOrTheFormIsUnknown() {
        // With notes optional the check passes; the second call with another form id also passes.
        // Neither sets messages or card properties.
        save("bdtaxr_param_setting_conf", "id", 10L, "tzsmbl", "false");
        assertTrue(TzDialogValidHelper.validTzsmMustInput(plugin));
        view.getFormShowParameter().setFormId("tcvat_other");
        assertTrue(TzDialogValidHelper.validTzsmMustInput(plugin));
        assertTrue(view.getMessages().isEmpty());
        assertTrue(card.getCustomProperties(1).isEmpty());
    }

    @SuppressWarnings("unchecked")
    private String fc(int row) {
        return (String) ((java.util.Map<String, Object>) card.getCustomProperties(row).get("cardtzsm")).get("fc");
    }
}
