/*
 * Runs the remote calls for reversing ("charge against") a bill and undoes them on request. The
 * steps are write-off verification and red write-off records through the fi ar/ap services, a
 * write-off record call to mscommon, reserve release, status sync with the purchase service, and
 * marking the business group complete. Every fi result map is kept in one of four per-kind lists
 * and also added to the CaLogVo from caLogService. rollBackInterface reads those lists to undo the
 * calls. An instance therefore holds the state of one reversal run: create it with build, make the
 * forward calls, then call rollBackInterface on the same instance if needed.
 */
package kd.bos.ext.scmc.chargeagainst.handle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.bizgroup.BizGroupRecordHelper;
import kd.bos.ext.scmc.chargeagainst.log.CaLogVo;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.util.CaModelField;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;
import kd.bos.ext.scmc.chargeagainst.util.WriteOffServiceHelper;
import kd.bos.ext.scmc.chargeagainst.vo.CaPageVo;
import kd.bos.ext.scmc.chargeagainst.vo.RedBlueWfVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Stateful per reversal run: the result lists fill up as remote calls succeed, so one instance
 * should not be shared between runs.
 */
public class RemoteServiceHandle {

    private static final Log logger = LogFactory.getLog(RemoteServiceHandle.class);
    /**
     * 红冲业务方向:退回 1
     */
    private static final String BIZ_DIRECTION_BACK = "1";
    //出库 红冲 返回结果
    private List<Map<String, Object>> arRedWfRecordResults = new ArrayList<>(16);
    //采购入库 采购收货 红冲 返回结果
    private List<Map<String, Object>> apRedWfRecordResults = new ArrayList<>(16);
    //出库 核销 返回结果
    private List<Map<String, Object>> arWfResults = new ArrayList<>(16);
    //采购入库 采购收货 核销 返回结果
    private List<Map<String, Object>> apWfResults = new ArrayList<>(16);

    /**
     * Supplies the CaLogVo; each fi result is also recorded there under the result list's name,
     * e.g. "apWfResults".
     */
    private CaLogService caLogService;

    /**
     * Carries the bill being reversed, the reason, the business and book dates and the
     * per-bill-type model fields; most methods dereference it, so it must be set first.
     */
    private CaPageVo caPageVo;

    /**
     * The only way to set both dependencies, since their setters are private.
     */
    public static RemoteServiceHandle build(CaLogService caLogService, CaPageVo caPageVo) {
        RemoteServiceHandle handle = new RemoteServiceHandle();
        handle.setCaLogService(caLogService);
        handle.setCaPageVo(caPageVo);
        return handle;
    }

    /**
     * 请求服务接口
     * @param redBlueBills
     */
    public void caInterfaceService(Map<String, List<RedBlueWfVo>> redBlueBills) {
        // 第一步，核销业务
        caBillRedBlueWf(redBlueBills);

        // Runs only after every write-off call has returned; an exception from any earlier call
        // skips the sync and the completion flag, leaving the lists for rollback.
        srmSync(caPageVo.getCaBill());
        BizGroupRecordHelper.setBizGroupCompleted(caPageVo.getCaBill().getLong("id"));
    }

    /**
     * 红冲 记录
     * @param caBilledList
     */
    public void chargeWfRecord(List<DynamicObject> caBilledList) {
        // A null or empty list does nothing. Otherwise the bill type and org come from the first
        // element, so the list is expected to hold bills of one type.
        if (CollectionUtils.isEmpty(caBilledList)) {
            return;
        }
        IDataEntityType dataEntityType = caBilledList.get(0).getDataEntityType();
        String name = dataEntityType.getName();
        // 生成 （红字） 核销/核销记录 的情况
        Set<String> supportCaBillTypes = new HashSet<>(8);
        // im_purinbill, im_purreceivebill and im_mdc_omcmplinbill are in both sets, so these types
        // can get the mscommon record call and the ap red record call.
        supportCaBillTypes.add("im_purinbill");
        supportCaBillTypes.add("im_purreceivebill");
        supportCaBillTypes.add("im_mdc_omcmplinbill");
        // 生成 （红字）回写 的情况
        Set<String> wfSupportCaBillTypes = new HashSet<>(8);
        wfSupportCaBillTypes.add("im_mdc_omfeedbill");
        wfSupportCaBillTypes.add("im_mdc_omoutbill");
        wfSupportCaBillTypes.add("im_mdc_omreturnbill");
        wfSupportCaBillTypes.add("im_saloutbill");
        wfSupportCaBillTypes.add("im_purinbill");
        wfSupportCaBillTypes.add("im_purreceivebill");
        wfSupportCaBillTypes.add("im_mdc_omcmplinbill");

        // 业务组织启用核销方案时，调用核销记录服务
        boolean iswriteoffplan = WriteOffServiceHelper.isWriteOffPlan(caBilledList.get(0).getLong("org.id"));

        if(iswriteoffplan && wfSupportCaBillTypes.contains(name)){
            //调用核销记录服务支持
            Map<String,Object> paramMap = new HashMap<String,Object>(16);
            // All primary keys go in one request under "billId", with the shared type under
            // "billType".
            List<Object> ids = caBilledList.stream().map(n->n.getPkValue()).collect(Collectors.toList());
            paramMap.put("billType", name);
            paramMap.put("billId", ids);
            // 红字生成
            DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "chargeAgainstRecordByBillIds", new Object[]{paramMap});
        }

        // (红字) 核销/核销记录
        if ("im_saloutbill".equals(name)) {//应收
            generateRedVerifyRecord(caBilledList, "ar", "ArWrittenOffVerifyService", arRedWfRecordResults, "arRedWfRecordResults");
        } else if (supportCaBillTypes.contains(name)) {//应付
            generateRedVerifyRecord(caBilledList, "ap", "ApWrittenOffVerifyService", apRedWfRecordResults, "apRedWfRecordResults");
        }
    }

    /**
     * The parameter named ap carries the app number ("ar" or "ap"), and apRedWfRecordResults
     * carries the log key. One remote call is made per bill, in list order.
     */
    private void generateRedVerifyRecord(List<DynamicObject> caBilledList, String ap, String apWrittenOffVerifyService, List<Map<String, Object>> apRedWfRecordResultList, String apRedWfRecordResults) {
        String billType = caBilledList.get(0).getDataEntityType().getName();
        for(DynamicObject caBilled : caBilledList){
            doRedRecordService(ap, apWrittenOffVerifyService, apRedWfRecordResultList, apRedWfRecordResults, billType, caBilled);
        }
    }

    private void doRedRecordService(String ap, String apWrittenOffVerifyService, List<Map<String, Object>> apRedWfRecordResultList, String apRedWfRecordResults, String billType, DynamicObject caBilled) {
        //红冲核销/核销记录
        Map<String,Object> detail = buildCaWfRecordParam(billType, caBilled);
        logger.info(ap + "调用generateRedVerifyRecord的请求参数:" + detail);
        // The detail map and bill type are sent positionally to generateRedVerifyRecord in the fi
        // app named by ap.
        Map<String,Object> wfResult =(Map<String,Object>) DispatchServiceHelper.invokeBizService("fi",ap,apWrittenOffVerifyService, "generateRedVerifyRecord",new Object[]{detail, billType});
        String result = JSONObject.toJSONString(wfResult);
        logger.info(ap + "调用generateRedVerifyRecord的返回结果" + result);
        // The result is stored before the next bill is processed, so a later failure still leaves
        // this result available for redVerifyRecordRollBack.
        apRedWfRecordResultList.add(wfResult);
        getCaLogVo().addWfBackParams(apRedWfRecordResults, wfResult);
    }

    /**
     * 构建单据 上游 红冲参数
     * @param billType
     * @param caBilled
     * @return
     */
    private Map<String, Object> buildCaWfRecordParam(String billType,DynamicObject caBilled) {
        Map<String,Object> detail = new HashMap<>(16);
        // The model field for this bill type supplies the name of the entry collection read below.
        CaModelField caModelField = caPageVo.getModelField().getCaModelField(billType);
        detail.put("writtenoffremark", caPageVo.getReason());
        detail.put("writtenoffsourcebillid", caBilled.getPkValue());
        detail.put("writtenoffbizdate", caPageVo.getCaDate());
        detail.put("writtenoffbookdate", caPageVo.getBookDate());
        // 核销组织
        List<Long> settleorgs = new ArrayList<>(12);
        // One settle org id is added per entry row, with no de-duplication; rows with orgs 10, 10,
        // 20 give [10, 10, 20].
        DynamicObjectCollection billentry = caBilled.getDynamicObjectCollection(caModelField.getBillEntry());
        for (DynamicObject entry : billentry) {
            DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
            settleorgs.add((Long) settleOrg.getPkValue());
        }
        detail.put("writtenofforgids", settleorgs);
        return detail;
    }

    /**
     * Asks mscommon ReserveService to drop all reserves of the reversed bill, passing its entity
     * name and a one-element id set. A null or unsuccessful result is logged and turned into a
     * KDBizException, which stops the caller. rollBackInterface restores the reserves through
     * CommonUtil.removeAllReserveByBillRollBack.
     */
    public void removeAllReserveByBill() {
        DynamicObject caBill = getCaPageVo().getCaBill();
        String entityKey = caBill.getDataEntityType().getName();
        Object id = caBill.getPkValue();
        logger.info("释放预留记录,单据:{},billid:{}", entityKey, id);
        OperationResult operationResult = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm",
                "mscommon", "ReserveService", "removeAllReserveByBill", new Object[]{entityKey,Collections.singleton(id)});
        if (null != operationResult && operationResult.isSuccess()) {
            return;
        }
        logger.info("预留释放失败：{}", operationResult == null ? null : operationResult.getMessage());
        throw new KDBizException(ResManager.loadKDString("冲销释放预留记录失败。", "RemoteServiceHandle_1",
                "bos-ext-scmc", new Object[0]));
    }

    /**
     * 通过BOTP查找下游单据，若含有采购入库、采购退货、收货或收货退货单，则同步SCM接口 updatePurWriteOffStatus。
     *
     * 参数Map类型syncData
     *
     * type :1表示冲销；0表示取消冲销
     *
     * dataMap:Map<String,HashSet<Object>> key:单据标识 value:id的哈希set
     *
     * @param caBill
     */
    private void srmSync(DynamicObject caBill) {
        // A null result means no downstream purchase bill matched, so no sync call is made.
        Map<String,Object> srmSyncData = buildSrmSyncData(caBill, BIZ_DIRECTION_BACK);
        if(srmSyncData != null){
            // "1" tells updatePurWriteOffStatus this is a reversal; rollBackInterface sends "0" to
            // cancel it.
            srmSyncData.put("type","1");
            logger.info("调用协同srm接口,参数为:" + JSONObject.toJSONString(srmSyncData));
            Object[] srmSyncDatas={srmSyncData};
            Object syncResult = DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                    "updatePurWriteOffStatus", srmSyncDatas);
            logger.info("返回结果:" + syncResult.toString());
        }
    }

    /**
     * 核销
     * @param redBlueBills
     */
    private void caBillRedBlueWf(Map<String, List<RedBlueWfVo>> redBlueBills) {
        // The pause runs once before any verification call of this batch.
        sleepTime(redBlueBills);
        for (Map.Entry<String, List<RedBlueWfVo>> redBlueBill : redBlueBills.entrySet()) {
            String billKey = redBlueBill.getKey();
            List<RedBlueWfVo> blueWfVoList = redBlueBill.getValue();

            // Keys other than these three bill types are skipped without a call.
            if("im_purinbill".equals(billKey)||"im_purreceivebill".equals(billKey)) {
                writtenOffVerify(billKey, blueWfVoList, "ap", "ApWrittenOffVerifyService", apWfResults, "apWfResults");
            }else if ("im_saloutbill".equals(billKey)) {
                // 核销
                writtenOffVerify(billKey, blueWfVoList, "ar", "ArWrittenOffVerifyService", arWfResults, "arWfResults");
            }
        }
    }

    /**
     * 睡眠时间
     * @param redBlueBills
     */
    private void sleepTime(Map<String, List<RedBlueWfVo>> redBlueBills) {
        Set<String> billTypeSet = redBlueBills.keySet();
        // Pauses 500 ms only when at least one key will trigger a verification call; an
        // interruption ends the pause early and processing continues.
        if(billTypeSet.contains("im_purinbill") || billTypeSet.contains("im_purreceivebill") || billTypeSet.contains("im_saloutbill")){
            //等待0.5s
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * 核销业务
     * @param billType
     * @param blueWfVoList
     * @param ap
     * @param apWrittenOffVerifyService
     * @param apWfResultList
     * @param apWfResults
     */
    private void writtenOffVerify(String billType, List<RedBlueWfVo> blueWfVoList, String ap, String apWrittenOffVerifyService, List<Map<String, Object>> apWfResultList, String apWfResults) {
        // Calls are sequential. If one throws, results already appended stay in the list for
        // writtenOffVerifyRollBack.
        for (RedBlueWfVo vo : blueWfVoList) {
            doWfService(billType, ap, apWrittenOffVerifyService, apWfResultList, apWfResults, vo);
        }
    }

    /**
     * 核销服务
     * @param billType
     * @param ap
     * @param apWrittenOffVerifyService
     * @param apWfResultList
     * @param apWfResults
     * @param vo
     */
    private void doWfService(String billType, String ap, String apWrittenOffVerifyService, List<Map<String, Object>> apWfResultList, String apWfResults, RedBlueWfVo vo) {
        Map<String, Object> verifyParam = buildWfParam(ap, vo);

        //核销
        Map<String, Object> wfResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", ap, apWrittenOffVerifyService, "writtenOffVerify", new Object[]{verifyParam, billType});
        String result = JSONObject.toJSONString(wfResult);
        logger.info(ap + "调用writtenOffVerify的返回结果:" + result);
        apWfResultList.add(wfResult);
        getCaLogVo().addWfBackParams(apWfResults, wfResult);
    }

    /**
     * 下游 核销/核销记录 查询
     * @param dataEntity
     */
    private void checkVerifyRecord(DynamicObject dataEntity) {
        // The filter matches write-off records that point at the bill either in the header
        // (billid/billtype) or in an entry row (e_billid/e_billtype), restricted to writeofftypeid
        // > 0.
        String billNumber = dataEntity.getDataEntityType().getName();
        QFilter emptyQfilter = new QFilter("writeofftypeid", ">", 0);//空过滤
        if ("im_saloutbill".equals(billNumber)) {//应收
            QFilter qFilter = new QFilter("billid", "=", dataEntity.getPkValue());
            qFilter.and("billtype", "=", billNumber);
            QFilter qFilterTwo = new QFilter("entry.e_billid", "=", dataEntity.getPkValue());
            qFilterTwo.and("entry.e_billtype", "=", billNumber);
            // After or() and and(), the condition reads (header match OR entry match) AND
            // writeofftypeid > 0.
            qFilter.or(qFilterTwo);
            qFilter.and(emptyQfilter);
            QueryServiceHelper.queryPrimaryKeys("cal_salwfrecord", qFilter.toArray(), null, -1);
        } else if ("im_purinbill".equals(billNumber)) {// 入库判断核销记录
            QFilter qFilter = new QFilter("billid", "=", dataEntity.getPkValue());
            qFilter.and("billtype", "=", billNumber);
            QFilter qFilterTwo = new QFilter("entry.e_billid", "=", dataEntity.getPkValue());
            qFilterTwo.and("entry.e_billtype", "=", billNumber);
            qFilter.or(qFilterTwo);
            qFilter.and(emptyQfilter);

            // For purchase inbound bills, any matching record in cal_purwfrecord blocks the
            // reversal with a message naming the bill number.
            boolean isArVerifyrecord = QueryServiceHelper.exists("cal_purwfrecord", qFilter.toArray());
            if (isArVerifyrecord) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s有核销记录，不允许冲销", "ChargeAgainstValid_7", "bos-ext-scmc", new Object[0]),
                        CommonUtil.getBillNo(dataEntity)));
            }
        }
    }

    /**
     * 蓝冲 参数
     * @param ap
     * @param vo
     * @return
     */
    private Map<String, Object> buildWfParam(String ap, RedBlueWfVo vo) {
        // Links the reversed bill (source) with its reversal bill from the VO, plus the page
        // reason.
        Map<String, Object> verifyParam = new HashMap<>(4);
        verifyParam.put("writtenoffsourcebillid", vo.getCaBilled().getPkValue());
        verifyParam.put("writtenoffbillid", vo.getCabill().getPkValue());
        verifyParam.put("writtenoffremark", caPageVo.getReason());

        DynamicObject invscheme = vo.getCaBilled().getDynamicObject("invscheme");
        // isreturnbill is true only when the bill's invscheme has bizdirection "1" (return); any
        // other value gives false.
        boolean flag = BIZ_DIRECTION_BACK.equals(invscheme.getString("bizdirection"));
        verifyParam.put("isreturnbill", flag);

        logger.info(ap + "调用writtenOffVerify的请求参数:" + verifyParam);
        return verifyParam;
    }

    /**
     * 查询Botp关联
     * @param dataEntity
     * @param type 1 冲销 0 取消冲销
     * @return
     */
    private Map<String, Object> buildSrmSyncData(DynamicObject dataEntity, String type) {
        // Builds {type, dataMap} for updatePurWriteOffStatus from the BOTP direct downstream bills
        // of dataEntity. It returns null when there are no downstream bills or none of them is a
        // purchase entity.
        Map<String,Object> retrunData = new HashMap<>(16);
        String billNumber = dataEntity.getDataEntityType().getName();
        Long pkValue = (Long)dataEntity.getPkValue();
        //type
        retrunData.put("type",type);

        Map<String, HashSet<Object>> dataMap = new HashMap<>(16);
        // The map from findDirtTargetBills is keyed by source bill id, so only this bill's rows
        // are read below.
        Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills(billNumber, new Long[]{pkValue});
        if(CollectionUtils.isEmpty(dirtTargetBills)){
            return null;
        }
        List<BFRow> bfRows = dirtTargetBills.get(pkValue);
        // The same set, holding only this bill's own id, is placed under each matched downstream
        // entity key. For example, bill 100 with pur_instock and pur_return downstream rows gives
        // dataMap {pur_instock:[100], pur_return:[100]}.
        HashSet<Object> hashSet = new HashSet<>(16);
        hashSet.add(pkValue);
        if(bfRows != null){
            for (BFRow row : bfRows) {
                BFRowId tid = row.getId();
                Long mainTableId = tid.getMainTableId();
                ConvertDataService reader = new ConvertDataService();
                // Each row's main table id is resolved to its entity number through the BOTP table
                // definition.
                TableDefine tableDefine = reader.loadTableDefine(mainTableId);
                String entityNumber = tableDefine.getEntityNumber();
                if("pur_instock".equals(entityNumber)){
                    //采购入库
                    dataMap.put("pur_instock", hashSet);
                }else if("pur_return".equals(entityNumber)){
                    //采购退货
                    dataMap.put("pur_return", hashSet);
                }else if("pur_receipt".equals(entityNumber)){
                    //委外验收单
                    dataMap.put("pur_receipt", hashSet);
                }else if("pur_receipt_return".equals(entityNumber)){
                    //委外验收退货单
                    dataMap.put("pur_receipt_return", hashSet);
                }
            }
        }
        // Downstream bills that are not one of the four purchase entities leave dataMap empty, so
        // no sync is needed.
        if(dataMap.isEmpty()){
            return null;
        }

        retrunData.put("dataMap",dataMap);
        return retrunData;
    }

    /**
     * 请求服务回退
     */
    public void rollBackInterface() {
        // Undoes the fi calls for each of the four result lists: ap verification, ap red records,
        // ar verification, then ar red records. After that it restores reserves, cancels the
        // purchase sync with type "0" and rolls back the business group flag.
        CommonUtil.rollbackWfRecord(getApWfResults(), "ap", "writtenOffVerifyRollBack");
        CommonUtil.rollbackWfRecord(getApRedWfRecordResults(), "ap", "redVerifyRecordRollBack");
        CommonUtil.rollbackWfRecord(getArWfResults(), "ar", "writtenOffVerifyRollBack");
        CommonUtil.rollbackWfRecord(getArRedWfRecordResults(), "ar", "redVerifyRecordRollBack");

        String billType = caPageVo.getCaBill().getDataEntityType().getName();
        CommonUtil.removeAllReserveByBillRollBack(billType, (Long) caPageVo.getCaBill().getPkValue());

        // Uses CommonUtil's variant, which takes the bill type and id directly.
        Map<String,Object> srmSyncData = CommonUtil.buildSrmSyncData(billType, caPageVo.getCaBill().getPkValue(), BIZ_DIRECTION_BACK);
        if(srmSyncData != null){
            srmSyncData.put("type","0");
            logger.info("调用协同srm接口,参数为:" + JSONObject.toJSONString(srmSyncData));
            Object syncResult = DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                    "updatePurWriteOffStatus", new Object[]{srmSyncData});
            logger.info("调用协同srm接口返回的数据为:" + JSONObject.toJSONString(syncResult));
            logger.info("回滚同步协同冲销单据成功");
        }
        // Mirrors the setBizGroupCompleted call made at the end of caInterfaceService.
        BizGroupRecordHelper.setBizGroupCompletedRollBack(caPageVo.getCaBill().getLong("id"));
    }

    public CaPageVo getCaPageVo() {
        return caPageVo;
    }

    private void setCaPageVo(CaPageVo caPageVo) {
        this.caPageVo = caPageVo;
    }

    private CaLogVo getCaLogVo() {
        // Fetched from caLogService on each call rather than cached, so results land in whatever
        // CaLogVo the service currently holds.
        return caLogService.getCaLogVo();
    }

    public List<Map<String, Object>> getArRedWfRecordResults() {
        return arRedWfRecordResults;
    }

    /**
     * Replacing a list also changes what rollBackInterface will undo, since it reads the current
     * field values.
     */
    public void setArRedWfRecordResults(List<Map<String, Object>> arRedWfRecordResults) {
        this.arRedWfRecordResults = arRedWfRecordResults;
    }

    public List<Map<String, Object>> getApRedWfRecordResults() {
        return apRedWfRecordResults;
    }

    public void setApRedWfRecordResults(List<Map<String, Object>> apRedWfRecordResults) {
        this.apRedWfRecordResults = apRedWfRecordResults;
    }

    public List<Map<String, Object>> getArWfResults() {
        return arWfResults;
    }

    public void setArWfResults(List<Map<String, Object>> arWfResults) {
        this.arWfResults = arWfResults;
    }

    public List<Map<String, Object>> getApWfResults() {
        return apWfResults;
    }

    public void setApWfResults(List<Map<String, Object>> apWfResults) {
        this.apWfResults = apWfResults;
    }

    public CaLogService getCaLogService() {
        return caLogService;
    }

    private void setCaLogService(CaLogService caLogService) {
        this.caLogService = caLogService;
    }

}
