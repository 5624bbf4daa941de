/*
 * Sets up the shared four-element tax log service for special product elements. The constructor
 * fills the inherited keys, and getTitle returns the localized title for special products.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service;

import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.TaxLogMultiLangConstant;

/**
 * 特殊产品要素计税日志
 */
public class TaxLogSpecificService extends TaxLogFourAbstractService {

    public TaxLogSpecificService() {
        this.entryKey = "specific_entity";
        this.sourceKey = "specificsource";
        // As with products, a field key is set here, while party and process leave it null.
        this.fieldKey = "specificfield";
        this.conditionKey = "specificcondition";
        this.serviceName = "SpecificServiceImpl";
        this.valueEntity = "bastax_specific_product";
    }

    @Override
    protected String getTitle() {
        return TaxLogMultiLangConstant.getFOURP_Specific();
    }
}
