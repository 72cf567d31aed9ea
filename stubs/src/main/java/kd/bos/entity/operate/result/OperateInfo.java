// Stand-in for the Kingdee platform's OperateInfo: the base of the messages of an operation about one data entity.
package kd.bos.entity.operate.result;

public abstract class OperateInfo implements IOperateInfo {

    @Override
    public abstract Object getPkValue();

    @Override
    public abstract String getMessage();
}
