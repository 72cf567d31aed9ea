/*
 * Control action that gives control type "A" to the inherited flow.
 */
package kd.bos.ext.tmc.bizrule.fpm;

/**
 * @Description 实占执行控制策略
 */
public class ControlNumberOfWriteAction extends AbstractControlAction {
    @Override
    String getControlType() {
        return "A";
    }
}
