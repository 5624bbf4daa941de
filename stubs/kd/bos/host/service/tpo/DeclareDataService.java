// Replacement of the declare app's (tpo) DeclareDataService, reached through DeclareServiceEnum: saves and queries the
// history of a declaration's changed cells (tctb_declare_his) on the store and answers with a BaseResult.
package kd.bos.host.service.tpo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class DeclareDataService {

    private static final String HIS_ENTITY = "tctb_declare_his";

    private static final String HIS_FIELDS = "id,sbbid,cellid,modifytype,originalvalue,targetvalue,remark,modifierfield,modifydatefield";

    /** Saves the history rows of changed cells. */
    public BaseResult<Object[]> saveHisTaxDeclareData(List<DynamicObject> rows) {
        BaseResult<Object[]> result = BaseResult.ok();
        result.setData(SaveServiceHelper.save(rows.toArray(new DynamicObject[0])));
        return result;
    }

    /** The changed cells of a declaration, oldest change first. */
    public BaseResult<DynamicObjectCollection> queryHistoryData(String sbbid) {
        if (sbbid == null) {
            return BaseResult.fail("sbbid is required");
        }
        BaseResult<DynamicObjectCollection> result = BaseResult.ok();
        result.setData(QueryServiceHelper.query(HIS_ENTITY, HIS_FIELDS,
                new QFilter[]{new QFilter("sbbid", "=", sbbid)}, "modifydatefield asc"));
        return result;
    }
}
