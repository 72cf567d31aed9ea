// Stand-in for the Kingdee platform's IWorkflowPlugin: the workflow engine notifies it at a process event.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    void notify(AgentExecution execution);
}
