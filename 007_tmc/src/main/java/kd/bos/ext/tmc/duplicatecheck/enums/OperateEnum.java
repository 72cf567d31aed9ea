/*
 * Two operation kinds, each carrying a string value equal to its constant name.
 */
package kd.bos.ext.tmc.duplicatecheck.enums;

/**
 * @description: 防重操作类型：占用（下推、保存）与返还（删除、作废）
 */
public enum OperateEnum {

    OCCUPY("OCCUPY"),
    RETURN("RETURN");

    private String value;

    OperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
