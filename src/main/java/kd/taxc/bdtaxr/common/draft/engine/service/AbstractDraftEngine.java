/*
 * Base for draft engines that run as Callable tasks: the caller sets the request context and
 * engine model, then call() applies that context and passes control to the subclass's execute().
 */
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public abstract class AbstractDraftEngine<E extends EngineModel, T> implements DraftEngine {

	/**
	 * Nothing here assigns it, so getDraftEngineContext returns null unless a subclass sets it.
	 */
	protected DraftEngineContext draftEngineContext;
	private RequestContext ctx;
	private EngineModel engineModel;

	@Override
	public DraftEngineContext getDraftEngineContext() {
		return draftEngineContext;
	}

	@Override
	public RequestContext getCtx() {
		return ctx;
	}

	@Override
	public void setCtx(RequestContext ctx) {
		this.ctx = ctx;

	}

	@Override
	public EngineModel getEngineModel() {
		return engineModel;
	}

	@Override
	public void setEngineModel(EngineModel engineModel) {
		this.engineModel = engineModel;
	}

	@Override
	public List<T> call() throws Exception {
		// Runs before execute() so the subclass works under the stored ctx, which means setCtx
		// must be called first.
		RequestContext.copyAndSet(ctx);

		List<T> res = execute();
		return res;
	}

	/**
	 * 具体的细节类会实现具体的逻辑
	 * 
	 * @throws Exception
	 */
	protected abstract List<T> execute() throws Exception;

}
