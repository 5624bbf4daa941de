/*
 * Deletes a declaration's source data: implementations remove data for one source, and the default
 * methods loop over the relation rows. Each row supplies its source value for formal data or its
 * sourcetemp value for temporary data.
 */
package kd.taxc.bdtaxr.common.taxsource.delete;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 申报表来源数据的删除：正式数据或临时数据
 */
public interface IDeleteService {

    /** 删除申报表在一个来源（表或来源类型）上的数据 */
    void delete(String source, Long sbbid);

    default void deleteSourceData(Long sbbid, List<DynamicObject> relations) {
        for (DynamicObject relation : relations) {
            delete(relation.getString("source"), sbbid);
        }
    }

    default void deleteTemporarySourceData(Long sbbid, List<DynamicObject> relations) {
        deleteTemporarySourceData(sbbid, relations, null);
    }

    /** excludeEntity：不删除的临时表 */
    default void deleteTemporarySourceData(Long sbbid, List<DynamicObject> relations, String excludeEntity) {
        for (DynamicObject relation : relations) {
            String temp = relation.getString("sourcetemp");
            // With excludeEntity null, equals is false for any non-null name, so every temporary
            // source is deleted; the two-argument overload relies on this.
            if (!temp.equals(excludeEntity)) {
                delete(temp, sbbid);
            }
        }
    }
}
