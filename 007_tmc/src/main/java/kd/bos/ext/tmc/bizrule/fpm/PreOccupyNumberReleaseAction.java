/*
 * Control action that gives control type "D" to the inherited flow.
 */
package kd.bos.ext.tmc.bizrule.fpm;

/**
 * @Description 预占发布控制策略
 */
public class PreOccupyNumberReleaseAction extends AbstractControlAction {
    @Override
    String getControlType() {
        return "D";
    }
}
