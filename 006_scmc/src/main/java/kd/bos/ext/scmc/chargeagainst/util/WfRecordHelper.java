/*
 * Checks a sales outbound, purchase inbound or purchase receive bill against the receivable or
 * payable verify-record table before charge-against. It queries records where the bill is the main
 * bill and records where it is an entry bill. It then collects every bill those records touch and
 * throws if any record is not fully written off. Other bill types get an empty set.
 */
package kd.bos.ext.scmc.chargeagainst.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销记录校验：销售出库单查应收核销记录，采购入库单、收货单查应付核销记录
 */
public class WfRecordHelper {

    /**
     * A marker put into the result set to flag an unsettled record; when it is present the method
     * throws, so it never reaches the caller.
     */
    private static final String UNSETTLED = "false";

    /**
     * 单据的核销记录涉及的单据（单据标识@id）；存在未结清的核销记录时不允许冲销
     */
    public static Set<String> checkWfRecordBills(DynamicObject dataEntity, CaModelFieldCaChe modelField) {
        String billType = dataEntity.getDataEntityType().getName();
        String wfRecordTable;
        if ("im_saloutbill".equals(billType)) {
            wfRecordTable = "ar_verifyrecord";
        } else if ("im_purinbill".equals(billType) || "im_purreceivebill".equals(billType)) {
            wfRecordTable = "ap_verifyrecord";
        } else {
            return new HashSet<>(0);
        }
        // Collects settlement org ids from each entry; entries without one are skipped.
        List<Object> settleOrgs = new ArrayList<>(8);
        String billEntry = modelField.getCaModelField(billType).getBillEntry();
        for (DynamicObject entry : dataEntity.getDynamicObjectCollection(billEntry)) {
            DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
            if (settleOrg != null) {
                settleOrgs.add(settleOrg.getPkValue());
            }
        }
        String selector = "billid,billtype,entry.e_billid,entry.e_billtype,entry.e_hadwrittenoff,entry.e_iswrittenoff";
        Set<String> wfRecordBills = new HashSet<>(8);
        QFilter asBill = new QFilter("org", "in", settleOrgs).and("billid", "=", dataEntity.getPkValue())
                .and("billtype", "=", billType);
        QFilter asEntry = new QFilter("org", "in", settleOrgs).and("entry.e_billid", "=", dataEntity.getPkValue())
                .and("entry.e_billtype", "=", billType);
        // Two passes, because the bill may sit on either side of a verify record; a record matched
        // by both passes is simply added to the set again.
        for (QFilter filter : new QFilter[]{asBill, asEntry}) {
            for (DynamicObject wfRecord : QueryServiceHelper.query(wfRecordTable, selector, filter.toArray())) {
                // Rows already flagged as written off are skipped entirely.
                if (wfRecord.getBoolean("entry.e_iswrittenoff")) {
                    continue;
                }
                // Example: billtype t and billid 123 add "t@123". The set removes duplicates and
                // also holds the queried bill itself.
                wfRecordBills.add(wfRecord.getString("billtype") + "@" + wfRecord.getString("billid"));
                wfRecordBills.add(wfRecord.getString("entry.e_billtype") + "@" + wfRecord.getString("entry.e_billid"));
                if (!wfRecord.getBoolean("entry.e_hadwrittenoff")) {
                    wfRecordBills.add(UNSETTLED);
                }
            }
        }
        if (wfRecordBills.contains(UNSETTLED)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s有未结清的核销记录，不允许冲销。",
                    "WfRecordHelper_0", "bos-ext-scmc"), CommonUtil.getBillNo(dataEntity)));
        }
        return wfRecordBills;
    }
}
