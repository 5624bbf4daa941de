/*
 * Tests how TemplateImportServiceHelper.setValue checks an Excel value against its field and
 * writes the converted value into result under the cell key. Each EntityField built by field
 * carries a type and a maximum length. cellType registers a type-3 formula whose cell type and
 * JSON select a dropdown or base-data lookup for a key. Refused values must raise a KDBizException
 * whose message holds the expected text. setUp clears the Store so base data saved in one test is
 * absent from the next.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateImportServiceHelperTest {

    /**
     * JUnit 4 creates a new instance for each test, so both maps start empty every time.
     */
    private final Map<String, FormulaVo> formulas = new HashMap<>();
    private final Map<String, String> result = new HashMap<>();

    private static EntityField field(String type, int maxLength) {
        EntityField f = new EntityField();
        f.setFieldType(type);
        f.setMaxLength(maxLength);
        f.setEwblName("附表一");
        f.setFieldName("金额");
        f.setEntityName("附表一");
        return f;
    }

    private void cellType(String key, String cellType, String json) {
        FormulaVo vo = new FormulaVo();
        vo.setFormulaType("3");
        vo.setCellType(cellType);
        vo.setFormulaName(json);
        formulas.put(key, vo);
    }

    /**
     * fail throws an AssertionError, which is not a KDBizException and so is not caught here.
     */
    private static void expectRefused(Runnable r, String text) {
        try {
            r.run();
            fail("not refused");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @Before
    public void setUp() {
        Store.clear();
    }

    @Test
    public void excelValuesCheckedAndMappedToCells() {
        // The thousands separator is dropped: 1,234.50 becomes 1234.50, keeping both decimals.
        TemplateImportServiceHelper.setValue(formulas, result, field("Decimal", 0), "1,234.50", "tcvat_fb1#1#je", null);
        assertEquals("1234.50", result.get("tcvat_fb1#1#je"));
        expectRefused(() -> TemplateImportServiceHelper.setValue(formulas, result, field("Decimal", 0), "12元", "tcvat_fb1#2#je", null), "数据格式不合法");
        expectRefused(() -> TemplateImportServiceHelper.setValue(formulas, result, field("Text", 3), "abcd", "tcvat_fb1#1#bz", null), "超过规定长度");
        expectRefused(() -> TemplateImportServiceHelper.setValue(formulas, result, field("Date", 0), "2024/13", "tcvat_fb1#1#rq", null), "YYYY-MM-DD");

        // 下拉：按显示文本取值；动态行的其他行用同一列的格式
        cellType("tcvat_fb1#1#lx", "2", "[{\"val\":\"1\",\"text\":\"一般计税\"},{\"val\":\"2\",\"text\":\"简易 计税\"}]");
        // The dropdown is registered for row 1 but looked up for row 5; the text 简易计税 matches the
        // option 简易 计税 despite the space and gives the value 2.
        TemplateImportServiceHelper.setValue(formulas, result, field("Text", 0), "简易计税", "tcvat_fb1#5#lx", null);
        assertEquals("2", result.get("tcvat_fb1#5#lx"));
    }

    @Test
    public void baseDataFoundByCode() {
        DynamicObject hs = BusinessDataServiceHelper.newDynamicObject("bastax_hscode");
        hs.set("id", 31L);
        hs.set("number", "8471");
        hs.set("startdate", new java.util.Date(0));
        hs.set("enddate", new java.util.Date(Long.MAX_VALUE / 2));
        Store.save("bastax_hscode", hs);
        cellType("tcvat_fb1#1#hs", "5", "{\"val\":\"bastax_hscode\",\"text\":\"{number}{name}\"}");
        // The value 8471|计算机 finds the hscode row numbered 8471, and that row's id, 31, is stored.
        TemplateImportServiceHelper.setValue(formulas, result, field("Text", 0), "8471|计算机", "tcvat_fb1#1#hs", null);
        assertEquals("31", result.get("tcvat_fb1#1#hs"));
    }
}
