/*
 * Serves fixed rows for two other-tax dynamic areas through globalDynrowQuery and counts its
 * calls, so the service test can check that one global call replaced per-row queries.
 */
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** A global dynamic-row plugin: one query fills the rows of both other-tax tables; counts its calls. */
@GlobalDynamicRowPluginFlag
public class OtherTaxesPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Static so the test can read and reset it without the instance the service creates.
     */
    static int calls;

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo paramsVo) {
        // Throwing makes the test fail if this plugin is ever queried per row instead of globally.
        throw new IllegalStateException("a global plugin is queried once for all its rows");
    }

    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo paramsVo) {
        calls++;
        List<DynamicRowModel> rows = new ArrayList<>();
        // The dynrow numbers match definitions saved by DynamicRowServiceTest, one row each: 5 for
        // tcvat_qt#1 and 7 for tcvat_qt2#1.
        rows.add(model("tcvat_qt#1", Collections.singletonMap("tcvat_qt#1#se", "5")));
        rows.add(model("tcvat_qt2#1", Collections.singletonMap("tcvat_qt2#1#se", "7")));
        return rows;
    }

    private static DynamicRowModel model(String dynRowNo, Map<String, String> row) {
        DynamicRowModel model = new DynamicRowModel();
        model.setDynRowNo(dynRowNo);
        model.setRowList(Collections.singletonList(row));
        return model;
    }
}
