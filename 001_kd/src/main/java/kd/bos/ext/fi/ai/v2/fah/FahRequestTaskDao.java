/*
 * Persists engine request tasks. createNewRequest saves a pending task header under a caller-given
 * ID with a code-rule number. It then batch-inserts one child row per source bill type and one per
 * organization, each linked by the saved primary key. updateFahRequestTask marks a task as failed
 * in its own transaction.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 引擎请求任务DAO
 */
public class FahRequestTaskDao {

    public static Long createNewRequest(Long requestTaskId, Collection<String> srcBillTypes,
                                        Collection<Long> orgIds, String operation, int billCnt,
                                        Date startDate, Date endDate) {
        DynamicObject dynamicRequestTask = BusinessDataServiceHelper.newDynamicObject("fah_request_task");
        // 编号规则初始化编号
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicRequestTask.getDataEntityType().getName(),
                dynamicRequestTask, null);
        String number = CodeRuleServiceHelper.getNumber(codeRule, dynamicRequestTask);
        dynamicRequestTask.set("id", requestTaskId);
        dynamicRequestTask.set("taskno", number);
        dynamicRequestTask.set("status", "0");// 状态：待处理
        dynamicRequestTask.set("requestbillcnt", billCnt);
        dynamicRequestTask.set("tasktype", operation);
        dynamicRequestTask.set("queryStartDate", startDate);
        dynamicRequestTask.set("queryEndDate", endDate);
        dynamicRequestTask.set("createtime", new Date());
        dynamicRequestTask.set("creator", UserServiceHelper.getCurrentUserId());
        Object[] result = SaveServiceHelper.save(new DynamicObject[] { dynamicRequestTask });
        // The child rows link to the key the save returned, and this is also what the method
        // returns as a Long.
        Object pkValue = ((DynamicObject)result[0]).getPkValue();
        // One sequence reader on the "ai" route supplies the fpkid values for both child tables.
        SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
        // An empty collection skips its insert, so no sequences are requested and no batch runs.
        if (!srcBillTypes.isEmpty()) {
            String sql = "insert into t_fah_request_task_bill (fpkid,fid,fbasedataid) values(?,?,?)";
            // One sequence per bill type is fetched in a single call, and index1 walks them in
            // iteration order; two bill types use sequences[0] and sequences[1].
            Long[] sequences = sReader.getSequences(new Long[srcBillTypes.size()],
                    "t_fah_request_task_bill", srcBillTypes.size());
            List<Object[]> params = new ArrayList<>(srcBillTypes.size());
            int index1 = 0;
            for (String billType: srcBillTypes) {
                // Row layout: fpkid is the new sequence, fid is the task key and fbasedataid is
                // the bill type string.
                Object[] param = new Object[]{ sequences[index1++], pkValue, billType};
                params.add(param);
            }
            DB.executeBatch(
                    DBRoute.of("ai"),
                    sql,
                    params);
        }

        if(!orgIds.isEmpty()){
            String sql2 = "insert into t_fah_request_task_org (fpkid,fid,fbasedataid) values(?,?,?)";
            Long[] sequences2 = sReader.getSequences(new Long[orgIds.size()],
                    "t_fah_request_task_org", orgIds.size());
            List<Object[]> params2 = new ArrayList<>(orgIds.size());
            int index2 = 0;
            for (Long orgId: orgIds) {
                // Same layout as the bill rows, with the organization ID as fbasedataid.
                Object[] param = new Object[]{ sequences2[index2++], pkValue, orgId};
                params2.add(param);
            }
            DB.executeBatch(
                    DBRoute.of("ai"),
                    sql2,
                    params2);
        }
        return (Long)pkValue;
    }

    /**
     * Sets the task to status 8 with the message and end time inside a new transaction, so this
     * write commits or rolls back apart from any caller transaction.
     */
    public static void updateFahRequestTask(Long requestId, String rptMessage) {
        try(TXHandle h = TX.requiresNew()) {
            try{
                // fmsg keeps at most 255 characters while fmsg_tag gets the full text, so a
                // 300-character message is cut to its first 255 in fmsg.
                String shortMsg = rptMessage.length() > 255 ? rptMessage.substring(0, 255) : rptMessage;
                DB.execute(DBRoute.of("ai"),
                        "update t_fah_request_task set fstatus = ?, fmsg = ?, fmsg_tag = ?, fexcuteendtime = ? where fid = ? ",
                        // 状态：8-异常
                        new Object[] { "8", shortMsg, rptMessage, new Date(), requestId });
            }
            catch(Exception e){
                // A failure marks the new transaction for rollback before rethrowing, so nothing
                // partial is committed.
                h.markRollback();
                throw e;
            }
        }
    }

}
