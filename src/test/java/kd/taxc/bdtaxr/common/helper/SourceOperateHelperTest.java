/*
 * Tests SourceOperateHelper moving a declaration's source data between final entities and their
 * temporary copies, guided by bdtaxr_source_relation rows. Each relation names a source entity,
 * its temporary entity (source plus "_tp"), a relation type and a comma-wrapped list of the
 * template types it applies to. In this data, master_slave relations copy rows, while the mapping
 * relation stores ids of source objects that queryTaxSourceIds returns.
 */
package kd.taxc.bdtaxr.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SourceOperateHelperTest {

    private static final long SBBID = 900L;

    private static void relation(String number, String type, String source, String templates) {
        DynamicObject r = new DynamicObject(new DynamicObjectType("bdtaxr_source_relation"));
        r.set("number", number);
        r.set("relationtype", type);
        r.set("source", source);
        r.set("sourcetemp", source + "_tp");
        r.set("applytemplates", templates);
        Store.save("bdtaxr_source_relation", r);
    }

    /**
     * Counts only rows for declaration 900, so the 901 row never counts.
     */
    private static int rows(String entity) {
        return Store.find(entity, new QFilter("sbbid", "=", SBBID)).size();
    }

    @Before
    public void setUp() {
        Store.clear();
        // Template lists are wrapped in commas. The qysds-only relation must be left alone by
        // every zzsybnsr call.
        relation("bill", "master_slave", "tcvat_src_bill", ",zzsybnsr,zzsxgmnsr,");
        relation("invoice", "mapping", "tcvat_invoice", ",zzsybnsr,");
        relation("other", "master_slave", "tccit_src_bill", ",qysds,");
        // Temporary bill rows exist for both declarations, and only the 900 row may be copied.
        for (long sbbid : new long[]{SBBID, 901L}) {
            DynamicObject bill = new DynamicObject(new DynamicObjectType("tcvat_src_bill_tp"));
            bill.set("sbbid", sbbid);
            bill.set("amount", new java.math.BigDecimal("10.00"));
            Store.save("tcvat_src_bill_tp", bill);
        }
        DynamicObject invoice = new DynamicObject(new DynamicObjectType("tcvat_invoice"));
        invoice.set("id", 77L);
        // Declaration 900 starts with one temporary mapping to invoice 77.
        SourceOperateHelper.saveMappingData("tcvat_invoice_tp", SBBID, Collections.singletonList(invoice));
    }

    @Test
    public void finalSourceDataSavedFromTemporaryThenDeleted() {
        SourceOperateHelper.saveSourceEntity("zzsybnsr", String.valueOf(SBBID));
        assertEquals(1, rows("tcvat_src_bill"));
        assertEquals(Collections.singletonList(77L), SourceOperateHelper.queryTaxSourceIds("tcvat_invoice", SBBID));

        // Deleting the finals leaves the temporary bill row in place.
        SourceOperateHelper.deleteSourceEntity("zzsybnsr", SBBID);
        assertEquals(0, rows("tcvat_src_bill"));
        assertEquals(Collections.emptyList(), SourceOperateHelper.queryTaxSourceIds("tcvat_invoice", SBBID));
        assertEquals(1, rows("tcvat_src_bill_tp"));
    }

    @Test
    public void temporarySourceDataDeletedExceptTheExcludedEntityThenCopiedFromFinal() {
        SourceOperateHelper.saveSourceEntity("zzsybnsr", String.valueOf(SBBID));
        // The named temporary entity is excluded, so the bill row stays while the invoice mapping
        // is removed.
        SourceOperateHelper.deleteSourceTpEntity("zzsybnsr", SBBID, "tcvat_src_bill_tp");
        assertEquals(1, rows("tcvat_src_bill_tp"));
        assertEquals(Collections.emptyList(), SourceOperateHelper.queryTaxSourceIds("tcvat_invoice_tp", SBBID));

        // Deleting by relation number clears only that relation's temporary rows.
        SourceOperateHelper.deleteSourceTpEntityByNumber("bill", SBBID);
        assertEquals(0, rows("tcvat_src_bill_tp"));
        // Copies the final data back into the temporary entities, restoring both the bill row and
        // mapping 77.
        SourceOperateHelper.saveSourceTemporaryEntity("zzsybnsr", String.valueOf(SBBID));
        assertEquals(1, rows("tcvat_src_bill_tp"));
        assertEquals(Collections.singletonList(77L), SourceOperateHelper.queryTaxSourceIds("tcvat_invoice_tp", SBBID));
        // The temporary name comes from the relation's sourcetemp when one exists, and otherwise
        // is the entity name plus "_tp".
        assertEquals("tccit_src_bill_tp", SourceRelationHelper.getTemporaryEntity("tccit_src_bill"));
        assertEquals("tcvat_new_tp", SourceRelationHelper.getTemporaryEntity("tcvat_new"));
    }
}
