// Stand-in for the Kingdee platform's IOperateInfo: a message of an operation about one data entity.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
