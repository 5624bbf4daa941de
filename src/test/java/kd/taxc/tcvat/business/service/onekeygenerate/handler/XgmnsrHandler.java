/*
 * Supplies one engine for the small-scale VAT handler. deleteData removes every tcvat_draft_income
 * row of the model's org, and runEngine saves one new row holding only the org and the period
 * start. Because the delete filters by org alone, rows of other periods for that org are removed
 * too.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.handler;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.onekeygenerate.AbstractEngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** The VAT app's small-scale taxpayer handler as the factory names it: one engine writing one income row. */
public class XgmnsrHandler extends AbstractEngineHandler {

    @Override
    public List<IEngine> getEngineList() {
        return Collections.singletonList(new IEngine<EngineModel>() {
            @Override
            public void deleteData(EngineModel model) {
                Store.delete("tcvat_draft_income", new QFilter("org", "=", Long.valueOf(model.getOrgId())));
            }

            @Override
            public void runEngine(EngineModel model) {
                DynamicObject row = new DynamicObject(new DynamicObjectType("tcvat_draft_income"));
                // org is stored as a Long parsed from the model's org id text.
                row.set("org", Long.valueOf(model.getOrgId()));
                row.set("skssqq", model.getStartDate());
                Store.save("tcvat_draft_income", row);
            }
        });
    }

    @Override
    protected String getStatus() {
        // A fixed value, the same for every model.
        return "2";
    }
}
