/*
 * Fills an OperationResult after vouchers are generated for a set of bills. It reads build reports
 * for those bills that were created at or after start and adds one error per bill found. It adds
 * one more error if the voucher service returned a message. Finally it works out which bills
 * succeeded and whether the whole operation succeeded.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成凭证操作结果：按凭证服务返回的错误信息及本次生成报告（开始时间之后的失败记录）构建操作结果
 */
public class DapOperationResultHelper {

    /**
     * Same as the five-argument form with preBuild false, so messages are shown.
     */
    public static OperationResult buildResult(Long[] billIds, String error, OperationResult result, Date start) {
        return buildResult(billIds, error, result, start, false);
    }

    /**
     * @param billIds 生成凭证的单据
     * @param error 凭证服务返回的错误信息，为空表示正常
     * @param result 操作结果
     * @param start 本次生成开始时间，用于过滤生成报告
     * @param preBuild 是否预生成凭证（不提示）
     */
    public static OperationResult buildResult(Long[] billIds, String error, OperationResult result, Date start,
            boolean preBuild) {
        // One localized title is shared by every error added below.
        String title = ResManager.loadKDString("生成凭证", "DapOperationResultHelper_0", "bos-ext-fi");
        // 本次生成报告中失败的单据及原因
        Map<Long, String> failed = new LinkedHashMap<>(billIds.length);
        // An empty array skips the query entirely, so failed stays empty and no empty IN filter is
        // built.
        if (billIds.length > 0) {
            // Rows matching source bill, BUILDSTATE "1" and a createtime at or after start are
            // treated as failures, so reports left by earlier runs on the same bills are ignored.
            QFilter[] filters = new QFilter[] {new QFilter(DapVoucherUtil.SOURCEBILLID, "in", Arrays.asList(billIds)),
                    new QFilter(DapVoucherUtil.BUILDSTATE, "=", "1"), new QFilter("createtime", ">=", start)};
            for (DynamicObject report : QueryServiceHelper.query("ai_buildreport",
                    DapVoucherUtil.SOURCEBILLID + "," + DapVoucherUtil.ERRORRESULT, filters)) {
                // A bill with several matching reports keeps the message of the last row read,
                // while LinkedHashMap keeps the position of its first insertion.
                failed.put(report.getLong(DapVoucherUtil.SOURCEBILLID), report.getString(DapVoucherUtil.ERRORRESULT));
            }
        }
        for (Map.Entry<Long, String> entry : failed.entrySet()) {
            // Each report error is keyed by its bill ID.
            OperateErrorInfo errorInfo = new OperateErrorInfo(entry.getKey(), entry.getValue(), ErrorLevel.Error);
            errorInfo.setTitle(title);
            result.addErrorInfo(errorInfo);
        }
        List<Object> successPkIds = new ArrayList<>(billIds.length);
        // A service-level error marks no bill as succeeded, not even bills that have no failure
        // report.
        if (StringUtils.isNotBlank(error)) {
            // The service error has no bill ID and also becomes the result's message.
            OperateErrorInfo errorInfo = new OperateErrorInfo(null, error, ErrorLevel.Error);
            errorInfo.setTitle(title);
            result.addErrorInfo(errorInfo);
            result.setMessage(error);
        } else {
            // Example: for bills 1, 2 and 3 with a report only for 2 and no service error, the
            // success IDs are [1, 3] and success is false.
            for (Long billId : billIds) {
                if (!failed.containsKey(billId)) {
                    successPkIds.add(billId);
                }
            }
        }
        result.setSuccessPkIds(successPkIds);
        // Success requires both no service error and no failed bill.
        result.setSuccess(StringUtils.isBlank(error) && failed.isEmpty());
        if (preBuild) {
            // Pre-build keeps the errors in the result but does not show the message.
            result.setShowMessage(false);
        }
        return result;
    }
}
