/*
 * Immutable pair of an entity number and a bill id for one BOTP link row, both set in the
 * constructor.
 */
package kd.bos.ext.scmc.chargeagainst.vo;

/**
 * BOTP关联行对应的单据：实体标识与单据id
 */
public class BFRowBillResult {

    private final String entityNumber;

    private final Long billId;

    public BFRowBillResult(String entityNumber, Long billId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }
}
