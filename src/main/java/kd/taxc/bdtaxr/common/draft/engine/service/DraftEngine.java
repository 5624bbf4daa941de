/*
 * Joins the calculation, pre-delete, context-access, Callable and IEngine contracts into one
 * engine type, with accessors for its request context and its EngineModel.
 */
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEngine<E extends EngineModel, T>
		extends DraftEngineCalService, DraftEnginePreDelService, DraftEngineContextConfig, Callable<T>, IEngine {

	RequestContext getCtx();

	void setCtx(RequestContext ctx);

	E getEngineModel();

	void setEngineModel(E engineModel);

}
