// Stand-in for the Kingdee platform's BizProcessStatus: a running process of a bill and the node it waits at.
package kd.bos.workflow.api;

public class BizProcessStatus {

    private final Long processInstanceId;
    private final String currentNodeName;

    public BizProcessStatus(Long processInstanceId, String currentNodeName) {
        this.processInstanceId = processInstanceId;
        this.currentNodeName = currentNodeName;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }
}
