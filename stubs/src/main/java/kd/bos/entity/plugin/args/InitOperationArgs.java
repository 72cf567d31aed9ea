// Stand-in for the Kingdee platform's InitOperationArgs: the operation being set up.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {

    private final String operationKey;

    public InitOperationArgs(String operationKey) {
        this.operationKey = operationKey;
    }
}
