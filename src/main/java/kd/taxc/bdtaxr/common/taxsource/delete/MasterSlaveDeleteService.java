package kd.taxc.bdtaxr.common.taxsource.delete;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 主从来源数据的删除：删掉正式表（source）或临时表（sourcetemp）上该申报表的数据
 */
public class MasterSlaveDeleteService implements IDeleteService {

    @Override
    public void deleteSourceData(Long sbbid, List<DynamicObject> relations) {
        for (DynamicObject relation : relations) {
            delete(relation.getString("source"), sbbid);
        }
    }

    @Override
    public void deleteTemporarySourceData(Long sbbid, List<DynamicObject> relations) {
        deleteTemporarySourceData(sbbid, relations, null);
    }

    @Override
    public void deleteTemporarySourceData(Long sbbid, List<DynamicObject> relations, String excludeEntity) {
        for (DynamicObject relation : relations) {
            String temp = relation.getString("sourcetemp");
            if (!temp.equals(excludeEntity)) {
                delete(temp, sbbid);
            }
        }
    }

    private static void delete(String entity, Long sbbid) {
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
    }
}
