/*
 * Three possible outcomes of one check item, each with an integer code; the codes do not follow
 * declaration order, FAIL being 0.
 */
package kd.bos.ext.fi.fcm;

public enum ExecuteStatus {
    /** 通过 */
    PASS(1),
    /** 不通过 */
    FAIL(0),
    /** 执行异常 */
    ERROR(2);

    private int code;

    ExecuteStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
