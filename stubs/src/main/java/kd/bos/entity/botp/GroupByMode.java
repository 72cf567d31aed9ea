// Stand-in for the Kingdee platform's GroupByMode, the row merge mode of a convert rule: all rows into one (0),
// none (1), by a field (2).
package kd.bos.entity.botp;

public enum GroupByMode {
    ALL(0), NONE(1), BY_FIELD(2);

    private final int value;

    GroupByMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
