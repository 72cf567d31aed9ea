// Stand-in for the Kingdee platform's BFRow: a linked row (getId) with the source row it came from (getSId).
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;

    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
