/*
 * Gives access to the shared DraftEngineContext that an engine fills.
 */
package kd.taxc.bdtaxr.common.draft.engine.service;

import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;

public interface DraftEngineContextConfig {
    DraftEngineContext getDraftEngineContext();

}
