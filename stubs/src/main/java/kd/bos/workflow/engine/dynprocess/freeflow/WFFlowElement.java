// Stand-in for the Kingdee platform's WFFlowElement: a node of a process definition, with its type.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowElement {

    private final String type;

    public WFFlowElement(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
