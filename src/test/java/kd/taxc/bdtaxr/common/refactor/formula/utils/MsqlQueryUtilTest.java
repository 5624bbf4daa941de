/*
 * Reads an entity's field types and converts the string values of a parsed QFilter to those types,
 * so the converted filter matches typed store rows.
 */
package kd.taxc.bdtaxr.common.refactor.formula.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.refactor.formula.service.MsqlQueryServiceTest;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class MsqlQueryUtilTest {

    @Test
    public void filterValuesAreTypedByTheEntityFields() {
        MsqlQueryServiceTest.saveTaxAccounts();
        Map<String, EntityField> fields = MsqlQueryUtil.getFieldMap("tcret_yhs_tax_account");
        assertEquals("Basedata", fields.get("org").getFieldType());

        // org becomes the Long 100000, '100+50' is evaluated to 150, and the in list becomes a
        // list of strings.
        QFilter filter = QFilter.of("org = '100000' and calctaxamount > '100+50' and serialno in ('S1', 'S2')");
        MsqlQueryUtil.formatFieldValue(filter, fields);
        assertEquals(100000L, filter.getValue());
        assertEquals(new BigDecimal("150"), filter.getNests(false).get(0).getFilter().getValue());
        assertEquals(Arrays.asList("S1", "S2"), filter.getNests(false).get(1).getFilter().getValue());
        // the typed filter finds the rows of org 100000 over 150
        assertEquals(1, Store.find("tcret_yhs_tax_account", filter).size());
        // A dotted field such as org.number is not retyped and stays a String.
        assertTrue(MsqlQueryUtil.formatFieldValue(QFilter.of("org.number = '00'"), fields).getValue() instanceof String);
    }
}
