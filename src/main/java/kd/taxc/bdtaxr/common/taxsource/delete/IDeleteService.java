package kd.taxc.bdtaxr.common.taxsource.delete;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 申报表来源数据的删除：正式数据或临时数据
 */
public interface IDeleteService {

    void deleteSourceData(Long sbbid, List<DynamicObject> relations);

    void deleteTemporarySourceData(Long sbbid, List<DynamicObject> relations);

    /** excludeEntity：不删除的临时表 */
    void deleteTemporarySourceData(Long sbbid, List<DynamicObject> relations, String excludeEntity);
}
