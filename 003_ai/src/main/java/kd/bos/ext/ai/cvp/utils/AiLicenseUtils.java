/*
 * Checks whether the environment holds the text-difference-analysis license group. When it does
 * not, it logs the reason and shows a tip on the given page.
 */
package kd.bos.ext.ai.cvp.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * @Description: 文本差异分析授权校验工具类
 */
public class AiLicenseUtils {

    private static final Log LOGGER = LogFactory.getLog(AiLicenseUtils.class);

    /**
     * 文本差异分析的许可分组
     */
    private static final String LICENSE_GROUP_CVP = "PRO_AI_CVP";

    /**
     * 校验当前是否有文本差异分析许可，无许可时在页面提示
     *
     * @param view 当前页面
     * @return true: 有许可, false: 无许可
     */
    public static boolean validLicenseNew(IFormView view) {
        // Checked on every call; nothing is cached.
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP_CVP);
        if (result.getHasLicense()) {
            return true;
        }
        // The license service's message goes only to the log; the user sees the fixed localised
        // text.
        LOGGER.info("TDA-文本差异分析-无许可: " + result.getMsg());
        view.showTipNotification(
                ResManager.loadKDString("当前环境没有文本差异分析的许可，请联系管理员购买许可。", "AiLicenseUtils_0", "bos-ext-ai"));
        return false;
    }
}
