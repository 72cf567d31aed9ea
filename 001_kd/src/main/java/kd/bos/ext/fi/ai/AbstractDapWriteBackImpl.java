/*
 * Marks source bills as having or not having a voucher. writeBack picks a status value from the
 * operation, then runs a single UPDATE on the bill entity's table for every bill ID in the map.
 * Subclasses supply the status column, the two status values and the database route. validate
 * reports no problems by default.
 */
package kd.bos.ext.fi.ai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

/**
 * 单据回写插件默认实现：生成凭证时将单据表的凭证状态字段置为启用值，删除凭证时置为禁用值
 */
public abstract class AbstractDapWriteBackImpl implements IDapWriteBackBatch {

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        Object status;
        // Create maps to the enable value and Delete to the disable value; Submit, TransBookdate,
        // BackTransBookdate and a null operation all return before any database call.
        if (VoucherOperation.Create == operation) {
            status = getVchEnableStatus();
        } else if (VoucherOperation.Delete == operation) {
            status = getVchDisableStatus();
        } else {
            return;
        }
        // With no bills there is no IN list to build, so nothing is updated.
        if (billToVch == null || billToVch.isEmpty()) {
            return;
        }
        // The entity's alias serves as the table name; only the map's keys (bill IDs) are used,
        // and the Voucher values are never read.
        String tableName = EntityMetadataCache.getDataEntityType(billEntityNumber).getAlias();
        DB.execute(getDBRoute(), "update " + tableName + " set " + getVchStatusField() + " = ? where fid in ("
                + StringUtils.join(billToVch.keySet().toArray(), ',') + ")", new Object[] {status});
    }

    @Override
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber,
            Map<Long, Voucher> billToVch) {
        // An empty map means no bill is rejected.
        return new HashMap<>(0);
    }

    /** 单据表的凭证状态字段 */
    protected abstract String getVchStatusField();

    /** 已生成凭证的状态值 */
    protected abstract Object getVchEnableStatus();

    /** 未生成凭证的状态值 */
    protected abstract Object getVchDisableStatus();

    /** 单据表所在库 */
    protected abstract DBRoute getDBRoute();
}
