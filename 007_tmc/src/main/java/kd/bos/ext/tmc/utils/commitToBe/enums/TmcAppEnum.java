/*
 * Treasury application ids; only the funds core application, id fcs, is defined.
 */
package kd.bos.ext.tmc.utils.commitToBe.enums;

/**
 * 资金云应用
 */
public enum TmcAppEnum {
    /** 资金核心 */
    FCS("fcs");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
