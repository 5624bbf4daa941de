/*
 * Exercises DeclareServiceHelper against the Store. The tests read a saved declaration into a key
 * map and save changed data back under a per-period lock. They also compute a new declaration on
 * refresh and record its risk items, generate bill numbers and delete by declaration id. setUp
 * loads the template data and a saved declaration, which the tests query as id 900. Data keys
 * follow entity#row#field.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;
import kd.taxc.bdtaxr.common.testdata.Rows;

public class DeclareServiceHelperTest {

    /**
     * The tests pass an id with refresh false to read a stored declaration, and a null id with
     * refresh true to have a new one calculated.
     */
    private static DeclareRequestModel request(Long id, boolean refresh) {
        DeclareRequestModel model = new DeclareRequestModel();
        model.setId(id);
        model.setOrgId(TemplateData.ORG_ID);
        model.setTemplateType(String.valueOf(TemplateData.TYPE_ID));
        model.setSkssqq("2024-01-01");
        model.setSkssqz("2024-01-31");
        model.setBusinessMap(new HashMap<>());
        model.setRefresh(refresh);
        return model;
    }

    @Before
    public void setUp() {
        TemplateData.load();
        TemplateData.saveDeclaration();
    }

    @Test
    public void declarationReadFromItsTablesAndSaved() {
        DeclareResponseModel response = DeclareServiceHelper.queryData(request(900L, false));
        assertEquals(Long.valueOf(TemplateData.TEMPLATE_ID), response.getTemplateId());
        assertEquals("1234.5", response.getData().get("tcvat_nsrxx#1#bqybtse"));
        assertEquals("服务", response.getData().get("tcvat_ybnsr_fb#2#xmmc"));

        Map<String, String> newData = new HashMap<>(response.getData());
        newData.put("tcvat_ybnsr_fb#2#je", "250");
        // Removing all five fields of dynamic row 1 drops that row, so after the save only row 2
        // is left in tcvat_ybnsr_fb, with je changed to 250.
        newData.remove("tcvat_ybnsr_fb#1#xmmc");
        newData.remove("tcvat_ybnsr_fb#1#je");
        newData.remove("tcvat_ybnsr_fb#1#ewblxh");
        newData.remove("tcvat_ybnsr_fb#1#id");
        newData.remove("tcvat_ybnsr_fb#1#sbbid");
        DeclareRequestModel save = request(900L, false);
        // The unique key is also the name of the lock taken around the save, as the step below
        // shows by holding the same name.
        save.setUniKey("tax_100_10_2024-01-01_2024-01-31");
        DeclareServiceHelper.saveData(save, newData, new HashMap<>(), response.getMetaDataMap());
        assertEquals(1, Store.find("tcvat_ybnsr_fb", new QFilter("sbbid", "=", "900")).size());
        assertEquals("250", Store.find("tcvat_ybnsr_fb", new QFilter("sbbid", "=", "900")).get(0).getString("je"));
        // Each save also records an event row whose operation is save.
        assertEquals("save", Store.find("tpo_declare_event", new QFilter("sbbid", "=", 900L)).get(0).getString("operation"));

        // 同组织属期的报表正在保存时不能保存
        DLock other = DLock.create(save.getUniKey());
        // The lock is taken here first, so saveData cannot get it and must refuse with a 正在保存
        // message.
        assertTrue(other.tryLock());
        try {
            DeclareServiceHelper.saveData(save, newData, new HashMap<>(), response.getMetaDataMap());
            // Reaching this line means the save went through while the lock was held, which fails
            // the test.
            throw new AssertionError("saved under another's lock");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("正在保存"));
        } finally {
            // Releasing in finally keeps a failed assertion from leaving the lock held.
            other.unlock();
        }
    }

    @Test
    public void declarationCalculatedWhenRefreshedThenRiskItemsSaved() {
        TemplateData.saveInvoiceLines();
        // Formula 702 is a type-2 check requiring hj above zero; the new declaration's hj is 0.00,
        // so the check fails and becomes a risk item.
        Rows.save("tpo_formula_edit", "id", 702L, "templateid", TemplateData.TEMPLATE_ID, "formulatype", "2", "checktype", "2",
                "formulakey", "tcvat_nsrxx#1#hj", "formula", "{Q[tcvat_nsrxx#1#hj]} > 0", "title", "合计为零", "content", "合计须大于零");
        DeclareRequestModel model = request(null, true);
        DeclareResponseModel response = DeclareServiceHelper.queryData(model);
        // 新申报表：主表数据由申报服务生成，模板数值单元格默认为零，动态行按插件取数
        assertEquals("100", response.getData().get("tcvat_nsrxx#1#org"));
        assertEquals("0.00", response.getData().get("tcvat_nsrxx#1#hj"));
        // The first dynamic-row group holds two rows after saveInvoiceLines, which only this test
        // calls.
        assertEquals(2, response.getDynRowList().get(0).getRowList().size());

        // savePost stores the failed check under its title, and the declaration's riskstatus
        // becomes 1.
        new DeclareServiceHelper().savePost(model, response);
        assertEquals("合计为零", Store.find("bdtaxr_declare_risk", new QFilter("sbbid", "=", response.getId())).get(0).getString("itemname"));
        assertEquals("1", Store.byId("tcvat_nsrxx", response.getId()).getString("riskstatus"));
    }

    @Test
    public void billNumbersIdsAndDeletion() {
        String first = DeclareServiceHelper.generateSBBNo("tcvat_nsrxx", "100");
        String[] next = DeclareServiceHelper.batchGenerateSBBNos("tcvat_nsrxx", "100", 2);
        assertEquals(2, next.length);
        // The first number must differ from the batch's first number, and the two batch numbers
        // must differ from each other; first and next[1] are not compared.
        assertFalse(first.equals(next[0]) || next[0].equals(next[1]));
        assertTrue(DeclareServiceHelper.exists("900"));
        // Deleting by id also removes the rows in tcvat_ybnsr_fb that carry sbbid 900.
        DeclareServiceHelper.deleteBySbbId(900L);
        assertFalse(DeclareServiceHelper.exists("900"));
        assertEquals(0, Store.find("tcvat_ybnsr_fb", new QFilter("sbbid", "=", "900")).size());
    }
}
