/*
 * Checks that DeclareServiceEnum dispatches by constant: saving a declaration's history rows and
 * then querying that declaration's id returns only its rows.
 */
package kd.taxc.bdtaxr.common.enums;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DeclareServiceEnumTest {

    /**
     * Builds an unsaved history row with modifytype "2" and a modify date taken from the given
     * milliseconds.
     */
    private static DynamicObject his(String sbbid, String cellid, String from, String to, long time) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("tctb_declare_his"));
        row.set("sbbid", sbbid);
        row.set("cellid", cellid);
        row.set("modifytype", "2");
        row.set("originalvalue", from);
        row.set("targetvalue", to);
        row.set("modifydatefield", new Date(time));
        return row;
    }

    @Before
    public void setUp() {
        Store.clear();
        // The pre-saved row for another declaration means the query must filter by sbbid, so two
        // rows are expected rather than three.
        Store.save("tctb_declare_his", his("777", "tcvat_ybnsr_zb#1#bqybtse", "10.00", "12.00", 1000L));
    }

    @Test
    public void tpoDeclareServiceSavesAndReturnsHistoryData() {
        DeclareServiceEnum.getMethod(DeclareServiceEnum.SAVE_HISTAXDECLARE_DATA, Arrays.asList(
                his("888", "tcvat_ybnsr_zb#1#xse", "0", "300", 3000L),
                his("888", "tcvat_ybnsr_zb#1#xxse", "0", "39", 2000L)));

        DynamicObjectCollection rows = DeclareServiceEnum.getMethod(DeclareServiceEnum.QUERY_HISTORY_DATA, "888");

        assertEquals(2, rows.size());
    }
}
