/*
 * Immutable carrier for what the user entered on the charge-against page, plus the field-key cache
 * to use for the bill. All values are fixed at construction and read through getters.
 */
package kd.bos.ext.scmc.chargeagainst.vo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;

/**
 * 冲销页面录入的信息：被冲销单据、冲销原因、冲销日期、记账日期
 */
public class CaPageVo {

    private final DynamicObject caBill;

    private final String reason;

    private final Date caDate;

    /**
     * Kept separate from caDate, so the booking date can differ from the charge-against date.
     */
    private final Date bookDate;

    private final CaModelFieldCaChe modelField;

    public CaPageVo(DynamicObject caBill, String reason, Date caDate, Date bookDate, CaModelFieldCaChe modelField) {
        this.caBill = caBill;
        this.reason = reason;
        this.caDate = caDate;
        this.bookDate = bookDate;
        this.modelField = modelField;
    }

    public DynamicObject getCaBill() {
        return caBill;
    }

    public String getReason() {
        return reason;
    }

    public Date getCaDate() {
        return caDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public CaModelFieldCaChe getModelField() {
        return modelField;
    }
}
