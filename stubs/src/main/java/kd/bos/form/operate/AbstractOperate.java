// Stand-in for the Kingdee platform's AbstractOperate: the base of the operations of a form, with their key.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    public abstract String getOperateKey();

    private kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    /** The options the operation runs with. */
    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }

    public void setOption(kd.bos.dataentity.OperateOption option) {
        this.option = option;
    }

    /** The operation's type (its metadata's). */
    public abstract String getType();
}
