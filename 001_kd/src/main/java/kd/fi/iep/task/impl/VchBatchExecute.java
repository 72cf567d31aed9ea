/*
 * Drives the voucher step of a scheme. doExecute resolves the display name of the configured
 * operation and builds the data filters. It hands both to the batch build service, passing this
 * executor so the service can call back into invokeOperation. invokeOperation either wraps the ids
 * into voucher template objects for buildvoucher or runs the configured operation directly on the
 * business entity.
 */
package kd.fi.iep.task.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.task.AbstractExecute;
import kd.fi.iep.task.IntellExecuteContext;
import kd.fi.iep.task.VoucherBatchBuildExecService;

// 凭证
public class VchBatchExecute extends AbstractExecute {

    public VchBatchExecute(IntellExecuteContext ctx) {
        super(ctx);
    }

    @Override
    public void doExecute() {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        String operName =
            FormDesignDao.getOperationNameWithVoucher(exceOperInfo.getBussiness(), exceOperInfo.getOper());
        // 先填充操作名字
        exceOperInfo.setOperName(operName);
        List<QFilter> dataFilter = getExceDataCollectionFilter();
        // The task, type and summary log id come from the context, and the operation log id comes
        // from the operation info.
        new VoucherBatchBuildExecService(ctx.getSchemeExecInfo(), dataFilter, ctx.getTaskId(), ctx.getType(),
            ctx.getSumLogId(), exceOperInfo.getOperLogId(), this).executeBatch();
    }

    @Override
    protected OperationResult invokeOperation(Object[] ids, OperateOption option) {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        // For buildvoucher the operation runs on the ai_vchtemplate entity with wrapped objects
        // rather than on the business entity. Any other operation runs on the business entity with
        // the raw ids.
        if ("buildvoucher".equals(exceOperInfo.getOper())) {
            return OperationServiceHelper.executeOperate("buildvoucher", "ai_vchtemplate",
                getGenVoucherMetaObj(exceOperInfo.getBussiness(), ids, exceOperInfo.getSchemaId()), option);
        } else {
            return OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), ids,
                option);
        }
    }

    /**
     * Builds one new ai_vchtemplate object per id, carrying the source entity name, that id and
     * the scheme id as text. For example, three ids give three objects that share the same source
     * entity and scheme id. A null scheme id throws at toString.
     */
    private DynamicObject[] getGenVoucherMetaObj(String srcEntity, Object[] bussinessObjs, Long intelschemaId) {
        List<DynamicObject> billIdArr = new ArrayList<>(bussinessObjs.length);
        for (int i = 0; i < bussinessObjs.length; i++) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("ai_vchtemplate");
            dy.set("fsourcebill", srcEntity);// 单据标识
            dy.set("id", bussinessObjs[i]);
            dy.set("fxml", intelschemaId.toString());// 方案id
            billIdArr.add(dy);
        }
        return billIdArr.toArray(new DynamicObject[0]);

    }
}
