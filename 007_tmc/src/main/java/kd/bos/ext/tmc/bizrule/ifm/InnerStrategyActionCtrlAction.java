/*
 * Hooks into a bill operation's business rule. It asks for every field of the bill to be loaded
 * before the operation runs, then adds InnerStrategyValidator to check the operation.
 */
package kd.bos.ext.tmc.bizrule.ifm;

import java.util.List;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 内部账户控制策略
 * 为单据操作加载全部字段并添加单据控制策略校验器
 */
public class InnerStrategyActionCtrlAction extends AbstractOpBizRuleAction {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Adds all field keys of the bill entity, so the loaded data carries every field and not
        // just the default set.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InnerStrategyValidator());
    }

}
