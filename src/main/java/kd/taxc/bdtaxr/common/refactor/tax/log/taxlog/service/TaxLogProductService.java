/*
 * Sets up the shared four-element tax log service for product elements. The constructor fills the
 * inherited keys that the parent works from, and getTitle returns the localized product title.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service;

import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.TaxLogMultiLangConstant;

/**
 * 产品要素计税日志
 */
public class TaxLogProductService extends TaxLogFourAbstractService {

    public TaxLogProductService() {
        this.entryKey = "product_entity";
        this.sourceKey = "productsource";
        // Product elements set a field key, which the party and process services leave null.
        this.fieldKey = "productfield";
        this.conditionKey = "productcondition";
        this.serviceName = "ProductServiceImpl";
        this.valueEntity = "bastax_taxproduct";
    }

    @Override
    protected String getTitle() {
        return TaxLogMultiLangConstant.getFOURP_Product();
    }
}
