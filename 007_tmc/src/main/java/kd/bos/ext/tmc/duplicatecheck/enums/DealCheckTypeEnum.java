/*
 * Three check types, each carrying its own string code, "1", "2" or "3", returned by getValue.
 */
package kd.bos.ext.tmc.duplicatecheck.enums;

/**
 * @description: 检验类型
 */
public enum  DealCheckTypeEnum {

    ABS("1"),
    ABS2("2"),
    ABS3("3");


    private String value;

    DealCheckTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
