/*
 * Sets up the shared four-element tax log service for party elements. The constructor fills the
 * inherited entry, source, condition, service and value-entity keys, and getTitle returns the
 * localized party title.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service;

import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.TaxLogMultiLangConstant;

/**
 * 参与方要素计税日志
 */
public class TaxLogPartyService extends TaxLogFourAbstractService {

    public TaxLogPartyService() {
        this.entryKey = "party_entity";
        this.sourceKey = "partysource";
        // Party elements have no field key, unlike the product and specific services.
        this.fieldKey = null;
        this.conditionKey = "partycondition";
        this.serviceName = "PartyServiceImpl";
        this.valueEntity = "bastax_party";
    }

    @Override
    protected String getTitle() {
        return TaxLogMultiLangConstant.getFOURP_Party();
    }
}
