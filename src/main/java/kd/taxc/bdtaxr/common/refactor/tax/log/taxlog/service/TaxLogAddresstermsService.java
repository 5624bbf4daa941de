/*
 * Sets up the four-element log for address terms. Rows come from address_entity and are described
 * by source and field only. Results are looked up under AddresstermsServiceImpl, and values are
 * resolved in bastax_addressterms.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service;

import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.TaxLogMultiLangConstant;

/**
 * 地址要素计税日志
 */
public class TaxLogAddresstermsService extends TaxLogFourAbstractService {

    public TaxLogAddresstermsService() {
        this.entryKey = "address_entity";
        this.sourceKey = "addresssource";
        this.fieldKey = "addressfield";
        // A null condition key means describe skips the condition part.
        this.conditionKey = null;
        this.serviceName = "AddresstermsServiceImpl";
        this.valueEntity = "bastax_addressterms";
    }

    @Override
    protected String getTitle() {
        return TaxLogMultiLangConstant.getFOURP_Addressterms();
    }
}
