/*
 * Sets the completed flag on every business group record linked to a bill id: true on completion,
 * false on rollback. Both public methods share setCompleted, which loads, updates and saves all
 * matching records in one batch.
 */
package kd.bos.ext.scmc.chargeagainst.bizgroup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务组记录（msmod_bizgrouprecord）：冲销完成后标记单据所在业务组已完成，回退时还原
 */
public class BizGroupRecordHelper {

    private static final String BIZ_GROUP_RECORD = "msmod_bizgrouprecord";

    public static void setBizGroupCompleted(long billId) {
        setCompleted(billId, Boolean.TRUE);
    }

    public static void setBizGroupCompletedRollBack(long billId) {
        setCompleted(billId, Boolean.FALSE);
    }

    private static void setCompleted(long billId, Boolean completed) {
        DynamicObject[] records = BusinessDataServiceHelper.load(BIZ_GROUP_RECORD, "billid,completed",
                new QFilter("billid", "=", billId).toArray());
        // When no record matches the bill, nothing is saved.
        if (records.length == 0) {
            return;
        }
        for (DynamicObject record : records) {
            record.set("completed", completed);
        }
        SaveServiceHelper.save(records);
    }
}
