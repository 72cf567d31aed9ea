// Stand-in for the Kingdee platform's GlobalSessionType: the kind of a distributed-transaction global session.
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    COMBINATION
}
