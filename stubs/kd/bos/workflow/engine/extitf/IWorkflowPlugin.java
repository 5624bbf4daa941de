// Stand-in for the Kingdee platform's IWorkflowPlugin: a plugin the workflow calls at a process node.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    default void notify(AgentExecution execution) {
    }
}
