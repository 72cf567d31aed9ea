// Stand-in for the Kingdee platform's AbstractOperate: the base of the operations of a form, with their key.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    public abstract String getOperateKey();
}
