/*
 * Runs an internal-trade pull step for a scheme. It logs an operation summary, then takes the
 * first organization the current user is permitted for under the ict_relacctrecord permission. It
 * looks up one record of the configured business entity in that organization and runs the
 * configured operation on it. The result is written back onto the shared operation info as a
 * status and a detail text.
 */
package kd.fi.iep.task.impl;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.task.AbstractExecute;
import kd.fi.iep.task.IntellExecuteContext;

public class InternalTradeExecute extends AbstractExecute {

    public InternalTradeExecute(IntellExecuteContext ctx) {
        super(ctx);

    }

    @Override
    public void doExecute() {
        excePullData(ctx.getSchemeExecInfo());
    }

    @Override
    protected OperationResult invokeOperation(Object[] ids, OperateOption option) {
        return null;
    }

    /**
     * 拉取数据
     */
    private void excePullData(IntellSchemeExecInfo schemeExecInfo) {
        IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        // Inserts the summary log row before any lookup. This way a log id is stored on the
        // operation info even when the method returns early below.
        long operSumLog =
            IntellAccountSchemaExecLogDao.insertOperSumLog(schemeExecInfo.getSchemaId(), ctx.getSumLogId(), new Date(), exceOperInfo, 1, "");
        exceOperInfo.setOperLogId(operSumLog);

        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(
            Long.parseLong(RequestContext.get().getUserId()), "ict", "ict_relacctrecord", "47150e89000000ac");

        // With no permitted organization there is nothing to pull, and the method returns without
        // setting a status here.
        if (permOrgRs.getHasPermOrgs().size() == 0) {
            return;
        }
        // Only the first permitted organization is used, and queryOne yields at most one record,
        // so at most one id reaches the operation.
        QFilter[] qFilters = new QFilter("org", "=", permOrgRs.getHasPermOrgs().get(0)).toArray();
        DynamicObject dyn = QueryServiceHelper.queryOne(exceOperInfo.getBussiness(), "id", qFilters);
        if (Objects.isNull(dyn)) {
            return;
        }
        Object[] obs = new Object[] {dyn.getLong("id")};
        OperateOption option = OperateOption.create();
        // The scheme id travels to the operation as a text variable keyed gl_intellexecschema.
        option.setVariableValue("gl_intellexecschema",
            String.valueOf(exceOperInfo.getSchemaId()));
        OperationResult result =
            OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), obs, option);
        // 在新事务中设置执行结果
        try (TXHandle tx = TX.requiresNew()) {
            // Success maps to FINISH with a localized success text, while failure maps to FAIL and
            // carries the operation's own message.
            ExecuteStatus execstatus = (result.isSuccess()) ? ExecuteStatus.FINISH : ExecuteStatus.FAIL;
            String execdetail = null;
            execdetail = (result.isSuccess())
                ? ResManager.loadKDString("执行成功", "IntellAccountingExecPlan_1", "fi-iep-formplugin")
                : result.getMessage();
            exceOperInfo.setExecuteStatus(execstatus);
            exceOperInfo.setExecDetails(execdetail);
        }
    }
}
