/*
 * Control action that gives control type "C" to the inherited flow.
 */
package kd.bos.ext.tmc.bizrule.fpm;

/**
 * @Description 预占执行控制策略
 */
public class PreOccupyNumberWriteAction extends AbstractControlAction {
    @Override
    String getControlType() {
        return "C";
    }
}
