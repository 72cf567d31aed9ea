// Stand-in for the Kingdee platform's AgentExecution: the process execution the workflow engine hands a plug-in.
package kd.bos.workflow.api;

public interface AgentExecution {

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getEntityNumber();

    String getBusinessKey();
}
