package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 每个要执行的引擎在生成草稿的时候都有生成草稿的逻辑
 */
public interface DraftEngineCalService<T extends EngineModel>
		extends DraftEngineContextConfig, DraftEngineRuleFetchService, DraftEngineRuleService {

	/***
	 * 对于具体的引擎规则类生成草稿的逻辑
	 * 
	 * @param engineModel
	 */
	List<DynamicObject> calDraftData(EngineModel engineModel);

}
