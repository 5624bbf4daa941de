/*
 * Copies a declaration's source data between its formal and temporary sources. The default methods
 * walk the relation rows in list order: saveSourceData copies sourcetemp to source, and
 * saveTemporarySourceData copies the other way.
 */
package kd.taxc.bdtaxr.common.taxsource.save;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 申报表来源数据的保存：临时数据转为正式数据，或正式数据复制为临时数据（供编辑）
 */
public interface ISaveService {

    /** 把申报表在一个来源上的数据复制到另一个来源（先清掉目标上的） */
    void copy(String from, String to, Long sbbid);

    default void saveSourceData(Long sbbid, List<DynamicObject> relations) {
        for (DynamicObject relation : relations) {
            copy(relation.getString("sourcetemp"), relation.getString("source"), sbbid);
        }
    }

    default void saveTemporarySourceData(Long sbbid, List<DynamicObject> relations) {
        for (DynamicObject relation : relations) {
            copy(relation.getString("source"), relation.getString("sourcetemp"), sbbid);
        }
    }
}
