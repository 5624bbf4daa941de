/*
 * One generation step; AbstractEngineHandler calls deleteData on all steps before any runEngine.
 */
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface IEngine<T extends EngineModel> {
    void deleteData(T engineModel);
    void runEngine(T engineModel);
}
