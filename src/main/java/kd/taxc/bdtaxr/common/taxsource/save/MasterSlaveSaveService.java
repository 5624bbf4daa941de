/*
 * Copies every row of one entity that belongs to a given declaration id into another entity, after
 * first deleting that declaration's rows from the target. Fields are matched by property name, so
 * the two entities must share field names for the copy to carry data.
 */
package kd.taxc.bdtaxr.common.taxsource.save;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 主从来源数据的保存：把申报表在一张表上的来源数据复制到另一张表（先清掉目标表上该申报表的数据）
 */
public class MasterSlaveSaveService implements ISaveService {

    @Override
    public void copy(String fromEntity, String toEntity, Long sbbid) {
        // The same sbbid filter is used for both the delete on the target and the load from the
        // source.
        QFilter[] filters = new QFilter[]{new QFilter("sbbid", "=", sbbid)};
        // The delete runs before the load, so copying an entity onto itself would leave nothing to
        // copy.
        DeleteServiceHelper.delete(toEntity, filters);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(fromEntity, null, filters)) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(toEntity);
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                // The source id is not copied, so each copy keeps the id of its own new object.
                if (!"id".equals(p.getName())) {
                    copy.set(p.getName(), row.get(p.getName()));
                }
            }
            copies.add(copy);
        }
        // All copies are saved in one call; when the source has no rows, the target ends up with
        // none for this declaration.
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
