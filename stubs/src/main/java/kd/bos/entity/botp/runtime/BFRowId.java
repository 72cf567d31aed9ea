// Stand-in for the Kingdee platform's BFRowId: a row of a bill in the BOTP links, by the bill's main table, the
// bill's id and the entry row's id.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long mainTableId;

    private final Long billId;

    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
