// Stand-in for the Kingdee platform's Propagation: how a distributed-transaction session joins the current one.
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
    REQUIRES_NEW
}
