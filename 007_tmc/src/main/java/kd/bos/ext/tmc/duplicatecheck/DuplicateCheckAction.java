/*
 * Checks a batch of entity objects for a duplicate push under a given operation, and throws a
 * business exception when the check fails. Callers use the shared instance's one entry method. It
 * turns the objects into bill data records, with the first object's entity name as the target bill
 * type, then hands them to the push-check service. Business exceptions pass through unchanged;
 * other failures are logged and rethrown with the request trace id.
 */
package kd.bos.ext.tmc.duplicatecheck;

import java.io.Serializable;
import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.BuildBillInfoService;
import kd.bos.ext.tmc.duplicatecheck.check.DuplicatePushCheckService;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 防重检查：构建单据数据并校验重复下推
 */
public class DuplicateCheckAction {

    private static final Log log = LogFactory.getLog(DuplicateCheckAction.class);

    static class Singleton {
        /**
         * Held in a nested class, so the instance is created when getInstance first reads it.
         */
        private static DuplicateCheckAction instance = new DuplicateCheckAction();
    }

    public static DuplicateCheckAction getInstance() {
        return Singleton.instance;
    }

    /**
     * @description 防重复校验，校验不通过时抛出异常
     */
    public void duplicateCheck(OperateEnum operateType, DynamicObject[] infos) {
        log.info(StringUtils.join(new Serializable[]{"duplicatePushCheck:", RequestContext.get().getTraceId(),
                ".begin duplicateCheck.size: ", Integer.valueOf(infos == null ? 0 : infos.length)}));
        // Null or empty input, or a missing operation type, skips the check instead of failing.
        if (infos == null || infos.length == 0 || operateType == null) {
            log.info("{}duplicateCheck_return;", "duplicatePushCheck:");
            return;
        }
        try {
            log.info(StringUtils.join(new Serializable[]{"duplicatePushCheck:", "OperationKey:", operateType}));
            // Only the first element is read, so the whole batch is checked under its entity type.
            final String targetBillType = infos[0].getDataEntityType().getName();
            // 1.构建数据
            BuildBillInfoService buildBillInfoService = new BuildBillInfoService();
            Collection<BillDataInfo> billInfos = buildBillInfoService.doBuildBillInfo(infos, targetBillType, operateType);

            // 2. 防重复校验，校验不通过直接抛异常
            DuplicatePushCheckService duplicatePushCheckService = new DuplicatePushCheckService();
            duplicatePushCheckService.duplicatePushCheck(targetBillType, billInfos, operateType);
            log.info("duplicatePushCheck:.end duplicateCheckInvoke.");
        } catch (KDBizException kex){
            // Rethrown as it is, so the check's own rejection message reaches the caller.
            throw kex;
        } catch (Exception e) {
            log.error("duplicatePushCheck:" + e);
            // The localized message carries the trace id, so the error can be matched to these log
            // lines.
            throw new KDBizException(String.format(ResManager.loadKDString("防重检查发生异常，请联系管理员查看日志[traceId:%1$s]。", "DuplicateCheckAction_1", "bos-ext-tmc"), RequestContext.get().getTraceId()));
        }
    }
}
