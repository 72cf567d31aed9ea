/*
 * Four table kinds; getValue returns a string equal to each constant's own name, such as "HEAD".
 */
package kd.bos.ext.tmc.duplicatecheck.enums;

public enum TableTypeEnum {

    SET("SET"),
    HEAD("HEAD"),
    ENTRY("ENTRY"),
    DETAIL("DETAIL");

    private String value;

    TableTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
