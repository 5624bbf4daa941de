/*
 * Declares how an engine gets the rule records that apply to a given engine model.
 */
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 引擎获取规则
 */
public interface DraftEngineRuleService<T extends EngineModel> extends DraftEngineContextConfig{

    List<DynamicObject> getRules(EngineModel engineModel);

}
