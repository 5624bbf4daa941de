// Stand-in for the Kingdee platform's AgentExecution: the workflow step a workflow plugin is notified of (the bill's
// entity and id).
package kd.bos.workflow.api;

public class AgentExecution {

    private final String entityNumber;
    private final String businessKey;

    public AgentExecution(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }
}
