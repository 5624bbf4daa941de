/*
 * Checks that the hyperlink enums turn a draft list row into the form-show parameters that open
 * its draft page. An enum constant is looked up by template type string, and
 * createFormShowParameter reads the org reference, the period dates and optional references
 * (template type, tax type, tax system, area group) from the row. ref builds a reference object
 * with an id and one named field, and draftRow builds the columns every case shares.
 */
package kd.taxc.bdtaxr.common.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class HyperlinkParamsEnumTest {

    /**
     * The field set here, name or number, is the one the enum is expected to read from the
     * reference.
     */
    private static DynamicObject ref(String entity, long id, String field, Object value) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        obj.set("id", id);
        obj.set(field, value);
        return obj;
    }

    /** A draft list row: org, tax period, and what the caller's list query selects. */
    private static DynamicObject draftRow(String start, String end) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("tpo_declare_main_tsd"));
        row.set("id", 9001L);
        row.set("billno", "JT-0001");
        row.set("org", ref("bos_org", 100L, "name", "深圳公司"));
        row.set("skssqq", DateUtils.stringToDate(start));
        row.set("skssqz", DateUtils.stringToDate(end));
        return row;
    }

    @Test
    public void provisionRowOpensItsDraftPage() {
        DynamicObject row = draftRow("2024-01-01", "2024-03-31");
        // With draftpurpose and a templatetype reference set, the row is expected to open a page
        // with season limit and viewDraft enabled.
        row.set("draftpurpose", "nssb");
        row.set("templatetype", ref("bdtaxr_template_type", 1L, "number", "draft_qysdsjb"));

        FormShowParameter param = ProvisionHyperlinkParamsEnum.getEnumByTemplateType("draft_qysdsjb")
                .createFormShowParameter(row);

        assertEquals("tccit_seasonal_declare", param.getFormId());
        assertEquals("计提底稿编制", param.getCaption());
        Map<String, Object> custom = param.getCustomParams();
        // The org id comes back as the string "100" and the dates as strings in the same form they
        // were parsed from, while the ids in the last test stay longs.
        assertEquals("100", custom.get("orgid"));
        assertEquals("深圳公司", custom.get("orgname"));
        assertEquals("2024-01-01", custom.get("skssqq"));
        assertEquals("2024-03-31", custom.get("skssqz"));
        assertEquals("season", custom.get("limit"));
        assertEquals("true", custom.get("viewDraft"));
        assertEquals("nssb", custom.get("draftpurpose"));
    }

    @Test
    public void tcretRowWithoutTemplateTypeFindsDraftByBaseTax() {
        DynamicObject row = draftRow("2024-01-01", "2024-01-31");
        // No templatetype is set. The enum is found by "hjbhs", and the tax type id from
        // BaseTaxCategory.HBS is expected to pick the draft form.
        row.set("taxtype", ref("bd_taxcategory", BaseTaxCategory.HBS, "number", "hbs"));

        FormShowParameter param = ProvisionHyperlinkParamsEnum.getEnumByTemplateType("hjbhs").createFormShowParameter(row);

        // This case opens the existing bill itself: its pk is the row id 9001, in edit status, in
        // a new main tab.
        assertTrue(param instanceof BillShowParameter);
        assertEquals("tcret_hbs_accrual_draft", param.getFormId());
        assertEquals(9001L, ((BillShowParameter) param).getPkId());
        assertEquals(OperationStatus.EDIT, param.getStatus());
        assertEquals(ShowType.MainNewTabPage, param.getOpenStyle().getShowType());
        assertEquals("hjbhs", param.getCustomParams().get("drafttype"));
    }

    @Test
    public void payRefundRowOpensOverseasDraftWithItsTaxSystem() {
        DynamicObject row = draftRow("2024-01-01", "2024-12-31");
        // The tax system, tax type and area group references each supply an id and a number. The
        // test expects the ids copied as longs and the tax type number copied as text.
        row.set("taxsystem", ref("bd_taxationsys", TaxationsysMappingEnum.USA.getId(), "number", "USA"));
        row.set("taxtype", ref("bd_taxcategory", 1641488655174373376L, "number", "USA_CIT"));
        row.set("taxareagroup", ref("bd_taxareagroup", 77L, "number", "US-TX"));

        FormShowParameter param = PayRefundHyperlinkParamsEnum.getEnumByTemplateType("USA_CIT").createFormShowParameter(row);

        assertEquals("gtcp_accrual_declare_than", param.getFormId());
        Map<String, Object> custom = param.getCustomParams();
        assertEquals("JT-0001", custom.get("billno"));
        assertEquals(TaxationsysMappingEnum.USA.getId(), custom.get("taxationsys"));
        assertEquals(1641488655174373376L, custom.get("taxcategory"));
        assertEquals("USA_CIT", custom.get("taxcategory.number"));
        assertEquals(77L, custom.get("taxareagroup"));
        assertEquals("USA_CIT", custom.get("templatetype"));
        // A template type with no own constant falls back to DEFAULT.
        assertEquals(PayRefundHyperlinkParamsEnum.DEFAULT, PayRefundHyperlinkParamsEnum.getEnumByTemplateType("zzsybnsr"));
    }
}
