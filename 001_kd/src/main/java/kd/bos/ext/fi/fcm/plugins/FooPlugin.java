/*
 * Sample check that always fails, and its single message is the plugin parameter map as text, or a
 * localized "no parameters" string when the map is null.
 */
package kd.bos.ext.fi.fcm.plugins;

import java.util.Collections;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;

/**
 * <p>
 * 示例检查项插件
 * </p>
 */
public class FooPlugin implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult result = new CheckResult();
        final String paramInfo = Objects.isNull(context.getPluginDefineParams()) ?
                ResManager.loadKDString("无参数", "FooPlugin_102", "fi-bd-opplugin") :
                context.getPluginDefineParams().toString();
        result.setMessages(Collections.singletonList(paramInfo));
        // The check fails no matter what parameters it receives.
        result.setIsSuccess(false);
        return result;
    }
}
