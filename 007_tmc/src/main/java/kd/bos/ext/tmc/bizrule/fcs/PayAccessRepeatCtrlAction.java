/*
 * After the operation's transaction ends, each affected bill is sent, together with the operation
 * key and a workflow flag, to the checkRepeat method of the tmc/fcs payAccessRepeatCtrlService.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * <p>支付重复检查</p>
 */
public class PayAccessRepeatCtrlAction extends AbstractOpBizRuleAction {

    private static Log logger = LogFactory.getLog(PayAccessRepeatCtrlAction.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        try{
            Map<String, String> variables = getOption().getVariables();
            // The flag is true when the rule's option variables contain the key WF or wf.
            boolean isWorkFlow = variables.containsKey("WF") || variables.containsKey("wf");
            //逐单调用重复检查服务，并传入是否由工作流触发
            for (DynamicObject dataEntity : e.getDataEntities()) {
                DispatchServiceHelper.invokeBizService("tmc","fcs","payAccessRepeatCtrlService","checkRepeat",new Object[]{dataEntity,e.getOperationKey(),isWorkFlow});
            }
        } catch (Exception ex){
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
            // Only business exceptions reach the caller. Any other failure is logged and
            // swallowed, and because the try encloses the whole loop, the remaining bills are then
            // not checked.
            if (ex instanceof KDBizException){
                throw ex;
            }
        }
    }
}
