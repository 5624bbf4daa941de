/*
 * Tests BeanUtils.dynamicToDto, which turns query rows into instances of an annotated export
 * class. The conversion maps combo values to display text through entity metadata, formats numbers
 * and dates with BeanFieldFormatter patterns, and skips BeanIgnoreField fields. The ExcelProperty
 * header values read after the call differ from those declared, so the call rewrites them. setUp
 * loads metadata for the taxlimit combo and stores one tcvat_nsrxx row.
 */
package kd.taxc.bdtaxr.common.util.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.BeanIgnoreField;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

public class BeanUtilsTest {

    /** An export row as a draft's export plugin would declare it. */
    public static class ExportRow extends BaseRowModel {
        /**
         * Fields are String, so formatted values such as "1,234.50" land as text.
         */
        @ExcelProperty("orgName")
        private String orgname;
        @ExcelProperty("taxlimit")
        private String taxlimit;
        @ExcelProperty("amount")
        @BeanFieldFormatter("#,##0.00")
        private String amount;
        @ExcelProperty("skssqq")
        @BeanFieldFormatter("yyyy-MM")
        private String skssqq;
        /**
         * The query returns note = "x", but the field is expected to stay null.
         */
        @BeanIgnoreField
        private String note;

        public String getOrgname() { return orgname; }
        public void setOrgname(String orgname) { this.orgname = orgname; }
        public String getTaxlimit() { return taxlimit; }
        public void setTaxlimit(String taxlimit) { this.taxlimit = taxlimit; }
        public String getAmount() { return amount; }
        public void setAmount(String amount) { this.amount = amount; }
        public String getSkssqq() { return skssqq; }
        public void setSkssqq(String skssqq) { this.skssqq = skssqq; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
    }

    @Before
    public void setUp() throws Exception {
        Store.clear();
        // The combo items give the display text for the stored value, here season.
        Metadata.load(JSON.parseObject("{'tcvat_nsrxx': {'fields': {"
                + "'taxlimit': {'type': 'combo', 'name': '纳税期限', 'items': {'month': '按月', 'season': '按季'}}}}}"));
        Store.save("tcvat_nsrxx", ExampleHost.toObject("tcvat_nsrxx", JSON.parseObject(
                "{'org': {'entity': 'bos_org', 'id': 100, 'name': '深圳公司'}, 'taxlimit': 'season',"
                        + " 'amount': 1234.5, 'skssqq': '2024-04-01', 'note': 'x'}")));
    }

    @Test
    public void rowsBecomeExportObjectsByTheirAnnotations() throws Exception {
        // The alias orgname matches the field name, so the referenced org's name fills
        // ExportRow.orgname.
        DynamicObjectCollection rows = QueryServiceHelper.query("tcvat_nsrxx",
                "org.name orgname, taxlimit, amount, skssqq, note", null);
        List<? extends BaseRowModel> list = BeanUtils.dynamicToDto(ExportRow.class.getName(), null, rows, null,
                EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));

        ExportRow row = (ExportRow) list.get(0);
        assertEquals("深圳公司", row.getOrgname());
        // Stored "season" is expected as the metadata item text.
        assertEquals("按季", row.getTaxlimit());
        // 1234.5 formatted with "#,##0.00" gives "1,234.50".
        assertEquals("1,234.50", row.getAmount());
        // The date 2024-04-01 formatted with "yyyy-MM" gives "2024-04".
        assertEquals("2024-04", row.getSkssqq());
        assertNull(row.getNote());
        // headers: the metadata's display name first, else the export enum's name
        assertEquals("纳税期限", ExportRow.class.getDeclaredField("taxlimit").getAnnotation(ExcelProperty.class).value()[0]);
        assertEquals("取数组织", ExportRow.class.getDeclaredField("orgname").getAnnotation(ExcelProperty.class).value()[0]);
        assertEquals("金额", ExportRow.class.getDeclaredField("amount").getAnnotation(ExcelProperty.class).value()[0]);
    }
}
