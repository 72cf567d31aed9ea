/*
 * Before the operation's transaction runs, gathers the primary keys of the operated entities and
 * asks the remote fee-share service to roll back its sharing for them, passing the keys, the bill
 * entity name and the operation key.
 */
package kd.bos.ext.scmc.feeshare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 操作执行前调用费用分摊服务进行回退
 */
public class BackFeeShareOp extends AbstractOpBizRuleAction {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        final List<Object> list = new ArrayList<>(16);
        for (DynamicObject data : dataEntities) {
            list.add(data.getPkValue());
        }

        final String billType = billEntityType.getName();
        final String operationKey = e.getOperationKey();

        // With no entities the remote call is skipped, so an empty key list is never sent.
        if (dataEntities.length > 0){
            DispatchServiceHelper.invokeBizService("mpscmm","mscommon","FeeShareService","backFeeShare",new Object[]{list,billType,operationKey});
        }
    }
}
