package kd.taxc.bdtaxr.common.declare.handler;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * 税局申报数据的保存（按申报表类型，由各税种应用提供）
 */
public interface TaxBureauDataHandler {

    /**
     * @param entryName   税局申报表实体（bdtaxr_history_sbb、bdtaxr_taxbureau_sbb）
     * @param requestModel 申报请求
     * @param data        税局的申报数据
     */
    void saveTaxBureauData(String entryName, DeclareRequestModel requestModel, String data);
}
