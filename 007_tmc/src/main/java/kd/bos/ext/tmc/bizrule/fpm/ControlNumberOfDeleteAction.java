/*
 * Control action that gives control type "B" to the inherited flow.
 */
package kd.bos.ext.tmc.bizrule.fpm;

/**
 * @Description 预算撤回控制策略
 */
public class ControlNumberOfDeleteAction extends AbstractControlAction {
    @Override
    String getControlType() {
        return "B";
    }
}
