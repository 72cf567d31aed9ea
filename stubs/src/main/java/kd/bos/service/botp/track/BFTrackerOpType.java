// Stand-in for the Kingdee platform's BFTrackerOpType: the operation the BOTP tracker follows the bills for.
package kd.bos.service.botp.track;

public enum BFTrackerOpType {
    Save
}
