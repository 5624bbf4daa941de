package kd.taxc.bdtaxr.common.taxsource.save;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 申报表来源数据的保存：临时数据转为正式数据，或正式数据复制为临时数据（供编辑）
 */
public interface ISaveService {

    void saveSourceData(Long sbbid, List<DynamicObject> relations);

    void saveTemporarySourceData(Long sbbid, List<DynamicObject> relations);
}
