/*
 * Voucher generation step of a schedule run. doExecute hands the current operation info, its data
 * filters and the context ids to a batch service, which receives this executor back as a callback.
 * invokeOperation then runs the configured operation on the configured entity for each batch of
 * ids.
 */
package kd.bos.ext.tmc.task.impl;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.model.ScheduleExceOperInfo;
import kd.bos.ext.tmc.task.AbstractScheduleExecute;
import kd.bos.ext.tmc.task.ScheduleExecuteContext;
import kd.bos.ext.tmc.task.VoucherBatchBuildExecService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 凭证生成：按组织分批调用单据的生成凭证操作
 */
public class VchBatchExecute extends AbstractScheduleExecute {

    public VchBatchExecute(ScheduleExecuteContext ctx) {
        super(ctx);
    }

    @Override
    protected void doExecute() {
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        List<QFilter> dataFilter = getExceDataCollectionFilter();
        new VoucherBatchBuildExecService(ctx.getSchemeExecInfo(), dataFilter, ctx.getTaskId(), ctx.getType(),
                ctx.getSumLogId(), exceOperInfo.getOperLogId(), this).executeBatch();
    }

    @Override
    protected OperationResult invokeOperation(Object[] ids, OperateOption option) {
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        return OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), ids, option);
    }
}
