/*
 * Loads metadata for one entity, tcvat_nsrxx, saves one row of it, then checks what MetadataUtil
 * reports: entity and table names, each field's type, caption, decimal format and base-data
 * entity, and the combo item maps, including those of a field inside the entryentity entry. Fields
 * the metadata does not declare (billno, skssqq, org, entryentity.amount) exist only in the saved
 * row, so the assertions on them show that fields are also read from stored data.
 */
package kd.taxc.bdtaxr.common.util.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;

public class MetadataUtilTest {

    @Before
    public void setUp() throws Exception {
        // Clearing first keeps rows saved by other tests out of this one.
        Store.clear();
        Metadata.load(JSON.parseObject("{'tcvat_nsrxx': {'name': '增值税纳税信息', 'fields': {"
                + "'taxlimit': {'type': 'combo', 'name': '纳税期限', 'items': {'month': '按月', 'season': '按季'}},"
                + "'ybtse': {'type': 'decimal', 'name': '应补退税额', 'scale': 4},"
                + "'entryentity.rowtype': {'type': 'combo', 'items': {'1': '一般项目'}}}}}"));
        Store.save("tcvat_nsrxx", ExampleHost.toObject("tcvat_nsrxx", JSON.parseObject(
                "{'billno': 'NSR-1', 'taxlimit': 'month', 'skssqq': '2024-01-01', 'ybtse': 12.5,"
                        + " 'org': {'entity': 'bos_org', 'id': 100, 'name': '深圳公司'},"
                        + " 'entryentity': [{'rowtype': '1', 'amount': 3.2}]}")));
    }

    @Test
    public void readsAnEntityAndItsComboItems() {
        EntityInfo info = MetadataUtil.getEntityById("tcvat_nsrxx");
        assertEquals("增值税纳税信息", info.getEntityName());
        // No table name is declared; the expected value is the entity id with a t_ prefix.
        assertEquals("t_tcvat_nsrxx", info.getTableName());
        Map<String, EntityField> fields = info.getFieldList().stream().collect(Collectors.toMap(EntityField::getFieldId, f -> f));
        assertEquals("Combo", fields.get("taxlimit").getFieldType());
        assertEquals("纳税期限", fields.get("taxlimit").getFieldName());
        // Scale 4 in the metadata gives four places after the point.
        assertEquals("#####0.0000", fields.get("ybtse").getFormatStr());
        assertEquals("bos_org", fields.get("org").getBaseEntityId());
        // skssqq is stored as the text '2024-01-01', yet DateTime is expected.
        assertEquals("DateTime", fields.get("skssqq").getFieldType());
        // an entry has no column of its own
        assertFalse(fields.containsKey("entryentity"));

        assertEquals("按季", MetadataUtil.getComboItemsMap("tcvat_nsrxx", "taxlimit").get("season"));
        assertEquals("一般项目", MetadataUtil.getComboItemsMap("tcvat_nsrxx", "entryentity.rowtype").get("1"));
        // Given as rowtype with no entry prefix, the field is still found under
        // entryentity.rowtype.
        assertEquals("一般项目", MetadataUtil.getSubComboItemsMap("tcvat_nsrxx", "rowtype").get("1"));
        assertTrue(MetadataUtil.getAllSubFieldString("tcvat_nsrxx").contains("entryentity.amount"));
    }
}
