/*
 * Default save-check handler that accepts everything: the pre-save check always returns success
 * and the dynamic cell check always passes, whatever maps or cell are passed in.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * @description 申报前校验
 */
public class DefaultTaxDeaclareCheck implements TaxDeclareCheckHandler{

    @Override
    public BaseResult beforeSaveCheck(Map<String, String> updateMap,Map<String, String> newDataMap, DeclareResponseModel responseModel) {
        return BaseResult.ok();
    }

	@Override
	public Boolean dynCheck(Map<String, String> data, String cellId, String number) {
		return true;
	}

	
}
