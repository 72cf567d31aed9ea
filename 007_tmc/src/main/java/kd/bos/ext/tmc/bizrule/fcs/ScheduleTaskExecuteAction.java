package kd.bos.ext.tmc.bizrule.fcs;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;

/**
 * <p>定时任务支付检查、重复支付控制执行</p>
 */
public class ScheduleTaskExecuteAction extends AbstractOpBizRuleAction {
}
