/*
 * Holds the numeric code of the new model version; NEW_APP, with code 2, is the only constant.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

/**
 * 事件类型（外部数据模型）的模型版本
 */
public enum AppVersionEnum {

    /** 新模型 */
    NEW_APP(2);

    private final int code;

    AppVersionEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
