package kd.taxc.bdtaxr.common.draft.engine.handler;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 引擎处理类
 */
public interface DraftEngineHandler {
	/**
	 * 引擎执行
	 * 
	 * @param engineModel
	 */
	void run(EngineModel engineModel);

	/**
	 * 删除批量附表草稿
	 * 
	 * @param engineModel
	 */
	void deleteAllDraft(EngineModel engineModel);

}
