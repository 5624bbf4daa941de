/*
 * Implements EngineHandler with one engine whose deleteData removes every tcvat_draft_income row
 * of the model's org. runEngine, execute, validate and handleException have empty bodies, so apart
 * from that delete the handler writes nothing and refuses no model.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.handler;

import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** The VAT app's handler as the factory names it: one engine, clearing the org's income draft rows. */
public class YbnsrHandler implements EngineHandler {

    @Override
    public void execute(EngineModel engineModel) {
    }

    @Override
    public List<IEngine> getEngineList() {
        return Collections.singletonList(new IEngine<EngineModel>() {
            @Override
            public void deleteData(EngineModel model) {
                // Filtered by org only, so every period's rows for the org are removed.
                Store.delete("tcvat_draft_income", new QFilter("org", "=", Long.valueOf(model.getOrgId())));
            }

            @Override
            public void runEngine(EngineModel model) {
            }
        });
    }

    /**
     * Never throws, so every model passes.
     */
    @Override
    public void validate(EngineModel engineModel) throws KDBizException {
    }

    @Override
    public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
    }
}
