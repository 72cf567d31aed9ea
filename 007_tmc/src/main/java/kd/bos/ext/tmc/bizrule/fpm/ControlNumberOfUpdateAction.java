/*
 * Control action that gives control type "G" to the inherited flow.
 */
package kd.bos.ext.tmc.bizrule.fpm;

/**
 * @Description 预算调整控制策略
 */
public class ControlNumberOfUpdateAction extends AbstractControlAction {
    @Override
    String getControlType() {
        return "G";
    }
}
