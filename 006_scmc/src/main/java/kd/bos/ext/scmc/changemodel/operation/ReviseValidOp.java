/*
 * Runs the revise-effective operation on a bill, and stops it unless the bill's change log shows a
 * revise save. Before invoking, beforeInvokeOperation copies the custom parameter mapping from the
 * entity's change scheme into the operation options. In a bill view it also checks the change log
 * status. callBillOperationService passes the view's data entity and those same options to a
 * locally created operation service. Exceptions are logged and rethrown as a business exception
 * with a generic message. After a successful run in a bill view, the bill's display is rebuilt.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeDisplayHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * @description 更正生效操作
 * 1）根据变更方案配置，填充操作参数
 * 2）校验单据已进行更正保存
 */
public class ReviseValidOp extends DefaultEntityOperate {

    private static final Log logger = LogFactory.getLog(ReviseValidOp.class);

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {

        // Each key and value in the scheme mapping becomes an option variable; a null or empty
        // mapping sets nothing.
        Map<String,String> fieldMapping = ChangeModelHelper.getCusParaMapping(getEntityId());
        if( fieldMapping != null && fieldMapping.size() > 0){
            fieldMapping.forEach((k,v) ->{
                getOption().setVariableValue(k, v);
            });
        }

        // The status check applies only in a bill view; in any other view the operation goes ahead
        // without it.
        if (getView() instanceof BillView){
            Object pk = getView().getModel().getDataEntity().getPkValue();
            String status = ChangeLogHelper.getChangeStatusByLog(getEntityId(),pk);
            // Only the log statuses "B1" and "B2" let the operation continue. Any other value,
            // including null, shows the tip and returns false, so the operation does not run.
            if (!"B1".equals(status) && !"B2".equals(status)){
                getView().showTipNotification(ResManager.loadKDString("请先进行“更正保存”。", "ReviseValidOp_0",
                        "bos-ext-scmc", new Object[0]));
                return Boolean.FALSE;
            }
        }

        return Boolean.TRUE;
    }

    protected OperationResult callBillOperationService() {
        try{
            // Sends the single current data entity together with getOption(), which
            // beforeInvokeOperation has filled with the scheme variables.
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            OperationServiceImpl operationService = new OperationServiceImpl();
            return operationService
                    .localInvokeOperation(getOperateKey(), new DynamicObject[] { dataEntity }, getOption());
        }
        catch(Exception e){
            // The message and stack frames are logged at info level, and the business exception
            // carries only the localized text, so the original cause appears only in the log.
            String stackTrace = Arrays.toString(e.getStackTrace());
            logger.info(e.getMessage() + stackTrace);
            throw new KDBizException(ResManager.loadKDString("执行更正生效失败，请检查变更方案相关配置。",
                    "ReviseValidOp_1", "bos-ext-scmc", new Object[0]));
        }
    }


    @Override
    public OperationResult invokeOperation() {
        try{
            return super.invokeOperation();
        }
        catch(Exception e){
            String stackTrace = Arrays.toString(e.getStackTrace());
            logger.info(e.getMessage() + stackTrace);
            throw new KDBizException(ResManager.loadKDString("执行更正生效失败，请检查变更方案相关配置。",
                    "ReviseValidOp_1", "bos-ext-scmc", new Object[0]));
        }
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        // The display is rebuilt only after success in a bill view: reNewBillDisplay reworks the
        // status fields, then updateView pushes them to the client.
        if (opResult.isSuccess() && getView() instanceof BillView){
            // 重新处理视图上单据状态等字段
            ChangeDisplayHelper.reNewBillDisplay(getView());
            getView().updateView();
        }
    }
}
