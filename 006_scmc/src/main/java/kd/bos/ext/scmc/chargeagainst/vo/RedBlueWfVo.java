/*
 * Pairs a generated red charge-against bill with the blue bill it reverses; both are fixed at
 * construction.
 */
package kd.bos.ext.scmc.chargeagainst.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 红蓝单据对：冲销单据（红）与被冲销单据（蓝）
 */
public class RedBlueWfVo {

    /**
     * cabill holds the red bill and caBilled holds the blue one.
     */
    private final DynamicObject cabill;

    private final DynamicObject caBilled;

    public RedBlueWfVo(DynamicObject cabill, DynamicObject caBilled) {
        this.cabill = cabill;
        this.caBilled = caBilled;
    }

    public DynamicObject getCabill() {
        return cabill;
    }

    public DynamicObject getCaBilled() {
        return caBilled;
    }
}
