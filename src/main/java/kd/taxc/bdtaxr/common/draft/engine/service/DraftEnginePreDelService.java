/*
 * Lets each engine run its own step before its draft data is deleted, and it receives the engine
 * model.
 */
package kd.taxc.bdtaxr.common.draft.engine.service;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEnginePreDelService<T extends EngineModel> extends DraftEngineContextConfig {

	/**
	 * 属于每个引擎预先删除前的动作，没有可以不写
	 */
	void preWorkBeforeDelDraft(EngineModel engineModel);
}
