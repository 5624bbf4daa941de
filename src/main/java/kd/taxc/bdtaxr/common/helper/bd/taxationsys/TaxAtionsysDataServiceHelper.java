/*
 * Loads tax system records from bd_taxationsys by id, with number, name and currency.
 */
package kd.taxc.bdtaxr.common.helper.bd.taxationsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税收制度（bd_taxationsys）数据服务
 */
public class TaxAtionsysDataServiceHelper {

    private static final String BD_TAXATIONSYS = "bd_taxationsys";

    /**
     * 按id查询税收制度（含币别 currency）
     */
    public static TaxResult<List<DynamicObject>> queryTaxAtionsysByIds(List<Long> ids) {
        // Loads full objects limited to the listed fields; ids with no record are left out without
        // error.
        DynamicObject[] rows = BusinessDataServiceHelper.load(BD_TAXATIONSYS, "id,number,name,currency",
                new QFilter[]{new QFilter("id", "in", ids)});
        // Copies into an ArrayList so callers get a modifiable list, which is empty when nothing
        // matches.
        List<DynamicObject> data = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            data.add(row);
        }
        return new TaxResult<>(data);
    }
}
