/*
 * Control action that gives control type "F" to the inherited flow.
 */
package kd.bos.ext.tmc.bizrule.fpm;

/**
 * @Description 预算发布控制策略
 */
public class ControlNumberOfReleaseAction extends AbstractControlAction {
    @Override
    String getControlType() {
        return "F";
    }
}
