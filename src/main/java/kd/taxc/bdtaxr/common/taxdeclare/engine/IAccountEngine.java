/*
 * Contract for engines that run a calculation over an engine model.
 */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

public interface IAccountEngine<E extends EngineModel> {

    void execute(E engineModel);

}
