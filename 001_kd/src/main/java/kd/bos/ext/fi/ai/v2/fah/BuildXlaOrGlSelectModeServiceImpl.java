/*
 * Decides whether a bill type uses the XLA-or-GL select mode from the configured create-XLA mode
 * and, for the registration modes, whether the bill type is registered.
 */
package kd.bos.ext.fi.ai.v2.fah;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;

public class BuildXlaOrGlSelectModeServiceImpl implements IBuildXlaOrGlSelectModeService {

    @Override
    public boolean getBuildXlaOrGlSelectMode(String billType) {
        if (StringUtils.isEmpty(billType)) {
            throw new IllegalArgumentException("Value billType cannot be null !");
        }

        String mode = BuildXLAAndGLUtils.createXlaMode();

        // && binds tighter than ||, so DAP_NEW_CUS alone gives true.
        return CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode) ||
                (CreateXlaMode.DAP_REG_NEW.getCode().equals(mode) || CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode))
                        && BuildXLAAndGLUtils.checkHasRegBill(billType);
    }
}
