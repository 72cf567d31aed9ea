/*
 * Collects one charge-against run in the CaLogVo held by the service and writes it as the log
 * record of one bill type and bill id. While bills are copied, callers record each source and copy
 * pair through buildCaLogCaBillEntryData or fill the VO through getCaLogVo. They then call
 * saveCaLog. That method loads the existing log or creates one, overwrites its header fields from
 * the VO and rebuilds its entry rows from the VO's generated-bill map.
 */
package kd.bos.ext.scmc.chargeagainst.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.chargeagainst.log.CaLogVo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 冲销日志服务：记录冲销过程，保存到冲销日志（im_chargeagainst_log）
 */
public class CaLogService {

    private static final String CA_LOG = "im_chargeagainst_log";

    /**
     * Shared state: both methods read and write this one VO, so a service instance belongs to a
     * single run.
     */
    private final CaLogVo caLogVo;

    public CaLogService(CaLogVo caLogVo) {
        this.caLogVo = caLogVo;
    }

    public CaLogVo getCaLogVo() {
        return caLogVo;
    }

    /**
     * 记录冲销单据与被冲销单据的对应
     */
    public void buildCaLogCaBillEntryData(DynamicObject srcBill, DynamicObject copyBill) {
        caLogVo.addCaBillEntry(srcBill.getPkValue(), copyBill.getPkValue());
    }

    /**
     * 保存冲销日志：同一单据只有一条日志，再次保存时更新
     */
    public void saveCaLog() {
        // Matches on bill type and bill id. If several logs match, only the first loaded one is
        // updated.
        QFilter filter = new QFilter("billtype", "=", caLogVo.getBillType()).and("billid", "=", caLogVo.getBillId());
        DynamicObject[] logs = BusinessDataServiceHelper.load(CA_LOG,
                "id,billtype,billid,castatus,errmsg,wfbackparams,entryentity.generatebill,entryentity.generatebillids",
                filter.toArray());
        DynamicObject log = logs.length > 0 ? logs[0] : BusinessDataServiceHelper.newDynamicObject(CA_LOG);
        log.set("billtype", caLogVo.getBillType());
        log.set("billid", caLogVo.getBillId());
        log.set("castatus", caLogVo.getCastatus());
        log.set("errmsg", caLogVo.getErrMsg());
        // The workflow-back parameters are stored as fastjson text rather than as fields.
        log.set("wfbackparams", JSONObject.toJSONString(caLogVo.getWfBackParams()));
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        // Clearing first makes the rows mirror the current map instead of piling onto rows from an
        // earlier save. An empty map leaves no rows at all.
        entries.clear();
        for (Map.Entry<String, List<Object>> generate : caLogVo.getGenerateBillEntry().entrySet()) {
            DynamicObject entry = entries.addNew();
            entry.set("generatebill", generate.getKey());
            // Each map key becomes one row, and its id list is stored as JSON array text. For
            // example, a key with ids 1 and 2 gives generatebillids "[1,2]".
            entry.set("generatebillids", JSONObject.toJSONString(generate.getValue()));
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
