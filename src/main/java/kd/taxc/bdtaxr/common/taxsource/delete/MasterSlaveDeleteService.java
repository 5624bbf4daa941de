/*
 * Deletes every row with the given sbbid from the named entity, which must have an sbbid field.
 */
package kd.taxc.bdtaxr.common.taxsource.delete;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 主从来源数据的删除：删掉正式表（source）或临时表（sourcetemp）上该申报表的数据
 */
public class MasterSlaveDeleteService implements IDeleteService {

    @Override
    public void delete(String entity, Long sbbid) {
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
    }
}
