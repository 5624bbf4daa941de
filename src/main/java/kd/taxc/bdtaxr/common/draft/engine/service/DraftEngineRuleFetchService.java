package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 每个实体引擎在生成草稿的时候需要进行规则表的获取，但是规则的获取方式可能不同
 */
public interface DraftEngineRuleFetchService<T extends EngineModel> extends DraftEngineContextConfig {

	/**
	 * 获取到的规则源数据
	 * 
	 * @param engineModel
	 * @param rule
	 */
	List<DynamicObject> getRuleSourceData(EngineModel engineModel, DynamicObject rule);

}
