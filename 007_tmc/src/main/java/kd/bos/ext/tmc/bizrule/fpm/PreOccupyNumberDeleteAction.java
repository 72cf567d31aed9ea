/*
 * Control action that gives control type "E" to the inherited flow.
 */
package kd.bos.ext.tmc.bizrule.fpm;

/**
 * @Description 预占撤回控制策略
 */
public class PreOccupyNumberDeleteAction extends AbstractControlAction {
    @Override
    String getControlType() {
        return "E";
    }
}
