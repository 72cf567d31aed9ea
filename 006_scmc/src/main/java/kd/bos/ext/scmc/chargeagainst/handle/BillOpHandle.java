/*
 * Runs each group of generated charge-against bills through save, submit and audit using the
 * platform operation service, with one shared option for all three steps. The shared CaLogService
 * collects the successful primary keys of every step. After the save step it also gets
 * charge-against status "2", and the log is saved. If a step fails, the error is logged, written
 * to the log service and thrown as KDBizException. This stops the remaining steps and any later
 * groups.
 */
package kd.bos.ext.scmc.chargeagainst.handle;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.consts.BillOpEnum;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 单据处理：保存、提交、审核
 */
public class BillOpHandle {

    private static final Log logger = LogFactory.getLog(BillOpHandle.class);

    private CaLogService caLogService;

    /**
     * The returned handle needs a log service before billOpService is called, because every step
     * reads or writes it.
     */
    public static BillOpHandle build(CaLogService caLogService){
        BillOpHandle handle = new BillOpHandle();
        handle.setCaLogService(caLogService);
        return handle;
    }


    /**
     * Map keys are never read. Each value list is processed in iteration order, and an exception
     * from one entry skips all later entries.
     */
    public void billOpService(Map<String, List<DynamicObject>> allCaBills) {
        //1. 保存 2.提交 3.审核
        for (Map.Entry<String, List<DynamicObject>> allCaBill : allCaBills.entrySet()) {
            generateBillOpDeal(allCaBill);
        }
    }


    private void generateBillOpDeal(Map.Entry<String, List<DynamicObject>> allCaBill) {
        List<DynamicObject> allCaBillList = allCaBill.getValue();
        // The whole list is sent as one batch, so one call covers every bill in the group.
        DynamicObject[] caBillArray = allCaBillList.toArray(new DynamicObject[allCaBillList.size()]);

        OperateOption option = CommonUtil.getCaOption();

        //2.1 保存
        executeOp(caBillArray, option, BillOpEnum.SAVE);
        //冲销单据生成成功后更新check日志表中的冲销状态字段
        caLogService.getCaLogVo().setCastatus("2");
        // The log is saved before submit and audit run, so status "2" is already set even if a
        // later step throws.
        caLogService.saveCaLog();

        //2.2 提交
        executeOp(caBillArray, option, BillOpEnum.SUBMIT);
        //2.3 审核
        executeOp(caBillArray, option, BillOpEnum.AUDIT);
    }

    private OperationResult executeOp(DynamicObject[] generatBill, OperateOption option, BillOpEnum op) {
        if (generatBill == null || generatBill.length == 0){
            return null;
        }
        // The bill type comes from the first element only, so the array is treated as one entity
        // type. A null or empty array returns null without touching the log.
        String billType = generatBill[0].getDataEntityType().getName();
        OperationResult result = OperationServiceHelper.executeOperate(op.getOpKey(), billType, generatBill, option);

        List<Object> successPkIds = result.getSuccessPkIds();
        // Success keys are recorded before the result is checked, so partial successes stay in the
        // log when the operation fails.
        caLogService.getCaLogVo().setGenerateBillEntry(billType, successPkIds, op);

        //生成结果处理 -- 错误、日志
        if (!result.isSuccess()) {
            String errDetail = CommonUtil.getErrDetail(result);
            String errorMessage = op.getOpName() + "冲销单据" + billType + "失败：" + errDetail;

            logger.error(errorMessage);
            //错误信息会设置到caLogService
            CommonUtil.setErrorLog(billType, result, errorMessage, caLogService);
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s冲销单据失败：%2$s", "ChargeAgainstOp_7", "bos-ext-scmc",
                    new Object[0]), op.getOpName(), errDetail));
        }
        String opName = op.getOpName();
        logger.info(opName + "冲销单据成功");
        return result;
    }

    private void setErrorLog(String billType, OperationResult result, String errDetail) {
        // Copying into a HashSet drops duplicate keys before they are recorded with the error
        // text.
        Set<Object> successPkIds = new HashSet<>(result.getSuccessPkIds());
        caLogService.getCaLogVo().setGenerateBillEntry(billType, successPkIds, errDetail);
    }

    public CaLogService getCaLogService() {
        return caLogService;
    }


    public void setCaLogService(CaLogService caLogService) {
        this.caLogService = caLogService;
    }
}
