package kd.taxc.bdtaxr.common.refactor.template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.testdata.Rows;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Test data of the template tests: a VAT declaration type (main table tcvat_nsrxx, detail tcvat_ybnsr_fb), its
 * template (two sheets; the detail rows from row 1 are a dynamic row), a cell-type formula and a saved declaration.
 */
public final class TemplateData {

    /**
     * saveDeclaration stores the same value, as the text "10", in its type field.
     */
    public static final long TYPE_ID = 10L;
    public static final long TEMPLATE_ID = 500L;
    /**
     * The org of the saved declaration and of the invoice lines the plugin fetches.
     */
    public static final long ORG_ID = 100L;

    /**
     * Sheet 主表: a title over two merged columns, the amount due and the tax period (a combo); sheet 附表: header,
     * the detail row ${tcvat_ybnsr_fb#1#..} (dynamic from row 1) and the total, with a cell tip and a comment.
     */
    public static final String SPREAD_JSON = ("{'namedStyles': [{'name': 'amount', 'hAlign': 2, 'formatter': '0.00'}],"
            + "'sheets': {"
            + "'主表': {'name': '主表', 'index': 0, 'rows': [{}, {}, {}], 'columns': [{'size': 120}, {'size': 90}],"
            + "  'spans': [{'row': 0, 'rowCount': 1, 'col': 0, 'colCount': 2}],"
            + "  'data': {'dataTable': {"
            + "    '0': {'0': {'value': '增值税申报表'}},"
            + "    '1': {'0': {'value': '应补退税额'}, '1': {'value': '${tcvat_nsrxx#1#bqybtse}', 'style': 'amount'}},"
            + "    '2': {'0': {'value': '纳税期限'}, '1': {'value': '${tcvat_nsrxx#1#taxlimit}'}}}}},"
            + "'附表': {'name': '附表', 'index': 1, 'rows': [{}, {}, {}],"
            + "  'comments': [{'rowIndex': 0, 'colIndex': 1, 'text': '含税金额'}],"
            + "  'data': {'dataTable': {"
            + "    '0': {'0': {'value': '项目'}, '1': {'value': '金额', 'cellTipParam': {'cellTipText': '按月填写', 'enableCellTip': true}}},"
            + "    '1': {'0': {'value': '${tcvat_ybnsr_fb#1#xmmc}'}, '1': {'value': '${tcvat_ybnsr_fb#1#je}'}},"
            + "    '2': {'0': {'value': '合计'}, '1': {'value': '${tcvat_nsrxx#1#hj}'}}}}}}}").replace('\'', '"');

    /**
     * Holds static data only.
     */
    private TemplateData() {
    }

    /** Metadata, the template type, the template, its dynamic row and its cell-type formula. */
    public static void load() {
        // Store and Metadata are cleared first, so load() can run before every test.
        Store.clear();
        Metadata.clear();
        // Decimals carry scale 2, which the export test sees as 1,234.50. The taxlimit items give
        // the shown text 按月 for month.
        Metadata.load(JSON.parseObject("{'tcvat_nsrxx': {'name': '增值税纳税信息', 'fields': {"
                + "'ewblxh': {'type': 'combo', 'items': {'1': '第1行'}},"
                + "'bqybtse': {'type': 'decimal', 'name': '应补退税额', 'scale': 2},"
                + "'hj': {'type': 'decimal', 'name': '合计', 'scale': 2},"
                + "'taxlimit': {'type': 'combo', 'name': '纳税期限', 'items': {'month': '按月', 'season': '按季'}},"
                + "'billno': {'type': 'text', 'name': '申报表编号'}}},"
                + "'tcvat_ybnsr_fb': {'name': '附表', 'fields': {"
                + "'ewblxh': {'type': 'combo', 'items': {'1': '第1行', '2': '第2行', '3': '第3行'}},"
                + "'xmmc': {'type': 'text', 'name': '项目名称'},"
                + "'je': {'type': 'decimal', 'name': '金额', 'scale': 2},"
                + "'sbbid': {'type': 'text'}}}}"));
        // Its entries list the two entities in seq order. The template and the formula saved below
        // refer back to this row.
        DynamicObject type = Rows.save("tpo_template_type", "id", TYPE_ID, "number", "zzsybnsr", "name", "增值税一般纳税人",
                "maintable", "tcvat_nsrxx", "uniquetype", "single", "entryentity", Rows.entry(
                        Rows.row("entryentity", "entityid", "tcvat_nsrxx", "entityname", "增值税纳税信息", "seq", 1L),
                        Rows.row("entryentity", "entityid", "tcvat_ybnsr_fb", "entityname", "附表", "seq", 2L)));
        // content_tag holds the plain spread JSON, not the compressed form.
        Rows.save("bdtaxr_template_main", "id", TEMPLATE_ID, "number", "VAT2024", "name", "增值税申报表2024",
                "type", type, "startdate", date("2024-01-01"), "general", true, "conditionjson", "",
                "createtime", date("2024-01-01"), "updateTime", new Date(), "content_tag", SPREAD_JSON);
        // pluginpath is built from the class name, so it follows a move or rename of
        // DetailRowsPlugin. dynrow_no and start_row 1 match the ${tcvat_ybnsr_fb#1#..} row of 附表.
        Rows.save("bdtaxr_template_dynrow", "id", 601L, "template_id", TEMPLATE_ID, "dynrow_no", "tcvat_ybnsr_fb#1",
                "start_row", 1L, "type", "plugin_fetch", "pluginpath", DetailRowsPlugin.class.getName(),
                "group_no", "1", "seq_no", 1L, "rule_name", "附表明细", "disablefrontop", false, "filter", false, "dynheader", 0L);
        // formulaname lists the dropdown choices for the taxlimit cell; its val values are the
        // combo keys of taxlimit.
        Rows.save("tpo_formula_edit", "id", 701L, "templateid", TEMPLATE_ID, "taxtype", type, "formulatype", "3",
                "formulakey", "tcvat_nsrxx#1#taxlimit", "celltype", "2", "formulaname", "[{'val':'month','text':'按月'},{'val':'season','text':'按季'}]".replace('\'', '"'));
    }

    /** The org's invoice lines, which DetailRowsPlugin fetches as detail rows. */
    public static void saveInvoiceLines() {
        // Two lines of ORG_ID, so the dynamic row expands to two rows.
        Rows.save("test_invoice", "id", 1L, "org", ORG_ID, "name", "货物", "amount", new java.math.BigDecimal("100"));
        Rows.save("test_invoice", "id", 2L, "org", ORG_ID, "name", "服务", "amount", new java.math.BigDecimal("200"));
    }

    /** A saved declaration of org 100 for January 2024 with two detail rows. */
    public static DynamicObject saveDeclaration() {
        // 1234.5 is exported with scale 2 as 1,234.50. The period covers January 2024.
        DynamicObject main = Rows.save("tcvat_nsrxx", "id", 900L, "org", Rows.ref("bos_org", ORG_ID), "type", "10",
                "skssqq", date("2024-01-01"), "skssqz", date("2024-01-31"), "ewblxh", "1",
                "bqybtse", new java.math.BigDecimal("1234.5"), "hj", new java.math.BigDecimal("300"), "taxlimit", "month");
        // sbbid holds the main row id 900 as text. ewblxh gives each detail row its row number, 1
        // and 2.
        Rows.save("tcvat_ybnsr_fb", "id", 901L, "sbbid", "900", "ewblxh", "1", "xmmc", "货物", "je", new java.math.BigDecimal("100"));
        Rows.save("tcvat_ybnsr_fb", "id", 902L, "sbbid", "900", "ewblxh", "2", "xmmc", "服务", "je", new java.math.BigDecimal("200"));
        return main;
    }

    public static Date date(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /** The workbook JSON as the spread control sends it: base64 of gzip. */
    public static String compressed(String json) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray, so the gzip trailer is
        // written. Reading inside the block would give a truncated stream.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The checked IOException is wrapped so callers need not declare it.
            throw new IllegalStateException(e);
        }
        // The "base64" prefix is part of the form that getJson reads back.
        return "base64" + Base64.encodeBase64String(out.toByteArray());
    }
}
