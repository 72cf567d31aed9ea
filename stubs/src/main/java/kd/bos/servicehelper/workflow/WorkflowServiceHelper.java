// Stand-in for the Kingdee platform's WorkflowServiceHelper: the nodes of process definitions.
// The host holds the definitions: setProcElements is the stand-in's setter, no platform call.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;

public class WorkflowServiceHelper {

    private static final Map<Long, List<WFFlowElement>> ELEMENTS = new ConcurrentHashMap<>();

    public static void setProcElements(Long procDefId, List<WFFlowElement> elements) {
        ELEMENTS.put(procDefId, elements);
    }

    public static List<WFFlowElement> getProcElementsByProcDefId(Long procDefId) {
        return ELEMENTS.get(procDefId);
    }
}
