package kd.bos.ext.fi.ai.v2.fah;

/**
 * 生成子分类或凭证的模式选择
 */
public interface IBuildXlaOrGlSelectModeService {

    /**
     * 根据系统参数及单据注册情况判断生成模式
     * @param billType 单据类型
     */
    boolean getBuildXlaOrGlSelectMode(String billType);

}
