/*
 * Mutable holder linking one sId and sEntryId to one tId and tEntryId, with the tPushAmount
 * recorded for that link and an isAlreadyReturn flag; it has only getters and setters.
 */
package kd.bos.ext.tmc.duplicatecheck.check.pojo;

import java.math.BigDecimal;

public class DetailTableDataInfo {

    private Long sId;

    private Long sEntryId;

    private Long tId;

    private Long tEntryId;

    /**
     * Primitive, so it starts false and can never be null, unlike every other field here, which
     * starts null until its setter runs.
     */
    private boolean isAlreadyReturn;

    private BigDecimal tPushAmount;

    public BigDecimal gettPushAmount() {
        return tPushAmount;
    }

    public void settPushAmount(BigDecimal tPushAmount) {
        this.tPushAmount = tPushAmount;
    }

    public Long getsId() {
        return sId;
    }

    public void setsId(Long sId) {
        this.sId = sId;
    }

    public Long getsEntryId() {
        return sEntryId;
    }

    public void setsEntryId(Long sEntryId) {
        this.sEntryId = sEntryId;
    }

    public Long gettId() {
        return tId;
    }

    public void settId(Long tId) {
        this.tId = tId;
    }

    public Long gettEntryId() {
        return tEntryId;
    }

    public void settEntryId(Long tEntryId) {
        this.tEntryId = tEntryId;
    }

    public boolean isAlreadyReturn() {
        return isAlreadyReturn;
    }

    public void setAlreadyReturn(boolean alreadyReturn) {
        isAlreadyReturn = alreadyReturn;
    }
}
