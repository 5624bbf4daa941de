/*
 * Sets up the shared four-element tax log service for process elements. The constructor fills the
 * inherited entry, source, condition, service and value-entity keys, and getTitle returns the
 * localized process title.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.service;

import kd.taxc.bdtaxr.common.refactor.tax.log.taxlog.TaxLogMultiLangConstant;

/**
 * 流程要素计税日志
 */
public class TaxLogProcessService extends TaxLogFourAbstractService {

    public TaxLogProcessService() {
        this.entryKey = "element_entity";
        this.sourceKey = "elementsource";
        // Process elements have no field key, unlike the product and specific services.
        this.fieldKey = null;
        this.conditionKey = "elementcondition";
        this.serviceName = "ProcessServiceImpl";
        this.valueEntity = "bastax_process";
    }

    @Override
    protected String getTitle() {
        return TaxLogMultiLangConstant.getFOURP_Process();
    }
}
