/*
 * Maps each generation mode to the string code stored in the system parameter, so comparisons must
 * use getCode, not the constant name.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

/**
 * 子分类账（会计分录）生成模式，系统参数 fah.create.xla.mode 的取值
 */
public enum CreateXlaMode {

    /** 全部单据生成事件及子分类账 */
    DAP_NEW_CUS("1"),
    /** 已注册的单据生成子分类账，其余生成凭证 */
    DAP_REG_NEW("2"),
    /** 已注册的单据由用户选择生成方式 */
    DAP_REG_OPTION("3");

    private final String code;

    CreateXlaMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
