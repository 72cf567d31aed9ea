// Stand-in for the Kingdee platform's CompareTypeEnum: the compare types a filter column offers.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL,
    NOTEQUAL,
    ISNULL,
    ISNOTNULL,
    CHECKBOXEQUAL;

    public String getId() {
        return name();
    }

    public CompareTypeDto toDto() {
        return new CompareTypeDto(getId());
    }
}
