package kd.taxc.bdtaxr.common.declare.handler;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

/**
 * 申报表数据的查询与保存
 */
public interface QueryOrSaveDeclareHandler {

    /**
     * 查询申报表数据（刷新时重新计算）
     */
    DeclareResponseModel query(DeclareRequestModel declareModel);

    /**
     * 保存申报表数据
     *
     * @param newData 新值
     * @param oldData 旧值
     * @param metaMap 模板用到的表
     */
    Map<String, String> save(DeclareRequestModel declareRequest, Map<String, String> newData, Map<String, String> oldData, Map<String, String> metaMap);

    /**
     * 保存后的处理（校验公式、风险事项）
     */
    default void savePost(DeclareRequestModel requestModel, DeclareResponseModel responseModel) {
    }
}
