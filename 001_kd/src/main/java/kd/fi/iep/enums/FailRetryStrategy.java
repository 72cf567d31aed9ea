/*
 * Maps a schema's fail-retry setting, stored as a string code from 0 to 3, to a strategy constant.
 */
package kd.fi.iep.enums;

/**
 * 方案失败重试策略（方案字段 failretrystrategy 的取值）
 */
public enum FailRetryStrategy {
    /** 每次执行都重试 */
    ALWAYS("0"),
    /** 失败后不再执行 */
    IGNORE("1"),
    /** 失败后重试一次 */
    TRYAGAIN("2"),
    /** 失败后重试三次 */
    TRYAGAINTHREE("3");

    private final String value;

    FailRetryStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值获取策略，未设置或无法识别时每次都重试
     */
    public static FailRetryStrategy of(String value) {
        // Linear match on the code; null or an unknown code such as "9" falls through to ALWAYS.
        for (FailRetryStrategy strategy : values()) {
            if (strategy.value.equals(value)) {
                return strategy;
            }
        }
        return ALWAYS;
    }
}
