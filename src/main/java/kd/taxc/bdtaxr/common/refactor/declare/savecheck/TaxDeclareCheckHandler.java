/*
 * Declares two checks run while saving declaration forms; both defaults pass every input, so an
 * implementation overrides only what it validates.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public interface TaxDeclareCheckHandler {

    /**
     * 保存申报表前的校验
     */
    default BaseResult beforeSaveCheck(Map<String,String> updateMap,Map<String,String> newDataMap,DeclareResponseModel responseModel){
        return BaseResult.ok();
    }
    /**
     * 动态行校验
     */
    default Boolean dynCheck(Map<String, String> data, String cellId,String number){
        return Boolean.TRUE;
    }


}
