/*
 * Creates reversing (red) copies of existing bills and keeps each copy paired with its source
 * bill. copyBillAndCaWfRecord merges the given bills' primary keys with any listed in the option
 * variable CA_ISVIRTLIST. For each entity type it then loads the bills, passes them to the remote
 * handle for workflow records, and deep-clones them. Each clone gets a CX- number, reversal header
 * fields, negated quantity and amount entry fields and a link back to its source. The clone is
 * then stored in the shared redBlueBills map and logged. getAllCaBill and getAllCaBilled read that
 * map, so they return data only after copying has run.
 */
package kd.bos.ext.scmc.chargeagainst.handle;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.util.BotpLinkHelper;
import kd.bos.ext.scmc.chargeagainst.util.CaModelField;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;
import kd.bos.ext.scmc.chargeagainst.vo.CaPageVo;
import kd.bos.ext.scmc.chargeagainst.vo.RedBlueWfVo;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RedBlueBillHandle {

    /**
     * Keyed by the copied bill's entity name; each list holds one RedBlueWfVo per copy, pairing
     * the copy with its source. addRedBlueBill fills it and getAllBillMap reads it.
     */
    private Map<String, List<RedBlueWfVo>> redBlueBills = new HashMap<>(16);

    private RemoteServiceHandle remoteServiceHandle;

    private CaLogService caLogService;

    private OperateOption option;

    private CaPageVo caPageVo;

    /**
     * Selector names passed to getAllBillMap to pick the source side or the copy side of each
     * stored pair.
     */
    private static final String GET_ALL_CABILLED = "getAllCaBilled";
    private static final String GET_ALL_CABILL = "getAllCaBill";

    /**
     * The only way to set the private collaborators. The option supplies CA_ISVIRTLIST, and
     * caPageVo supplies the reason, dates and per-type field mapping used while copying.
     */
    public static RedBlueBillHandle build(OperateOption option,
                                          CaLogService caLogService,
                                          RemoteServiceHandle remote,
                                          CaPageVo caPageVo) {
        RedBlueBillHandle handle = new RedBlueBillHandle();
        handle.setOption(option);
        handle.setCaLogService(caLogService);
        handle.setRemoteServiceHandle(remote);
        handle.setCaPageVo(caPageVo);
        return handle;
    }

    /**
     * 被冲销单据单据处理
     *
     * @param bills 被冲销单据
     */
    public void copyBillAndCaWfRecord(List<DynamicObject> bills) {
        /*
          1.记录被冲销单据缓存
          2.被冲销单据生成工作流
          3.复制被冲销单据
         */
        Map<String, List<Object>> caedBills = addCaedBill(bills);

        // Each entry is one entity type with its primary keys, and copyBillData handles each entry
        // on its own.
        for (Map.Entry<String, List<Object>> entry : caedBills.entrySet()) {
            String key = entry.getKey();
            copyBillData(entry, key);
        }

    }


    /**
     * @param caBilled 被冲销单据
     * @param copyBill 复制出来的单据
     */
    private void addRedBlueBill(DynamicObject caBilled, DynamicObject copyBill) {

        String billType = copyBill.getDataEntityType().getName();
        // Get-or-create then put, so earlier pairs of the same type are kept; two copies of
        // im_transinbill end up in one list of size two.
        List<RedBlueWfVo> redBlueWfVo = redBlueBills.get(billType);
        if (redBlueWfVo == null) {
            redBlueWfVo = new ArrayList<>(16);
        }

        redBlueWfVo.add(new RedBlueWfVo(copyBill, caBilled));
        redBlueBills.put(billType, redBlueWfVo);
    }


    /**
     * 记录被冲销单据的缓存
     *
     * @param bills 单据
     */
    private Map<String, List<Object>> addCaedBill(List<DynamicObject> bills) {
        // Starts from the keys already recorded in CA_ISVIRTLIST, or from an empty map when that
        // variable is absent.
        Map<String, List<Object>> copyBillMap = getVirtBills();
        if (CollectionUtils.isEmpty(copyBillMap)) {
            copyBillMap = new HashMap<>(16);
        }
        // All given bills are filed under the first bill's entity name, so the list must be
        // non-empty and of one type; an empty list throws on get(0).
        String entityName = bills.get(0).getDataEntityType().getName();

        List<Object> billList = copyBillMap.get(entityName);
        if (billList == null) {
            billList = new ArrayList<>(16);
        }

        List<Object> pks = bills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Keys are appended, not merged, so a key present both in the variable and in the argument
        // appears twice; copyBill later collapses it through a set.
        billList.addAll(pks);

        copyBillMap.put(entityName, billList);
        return copyBillMap;
    }

    private Map<String, List<Object>> getVirtBills() {
        // An empty or missing variable yields null rather than an empty map, and addCaedBill
        // checks for that.
        String variableValue = getOption().getVariableValue("CA_ISVIRTLIST", "");
        if (StringUtils.isEmpty(variableValue)) {
            return null;
        }

        return JSONObject.parseObject(variableValue, Map.class);
    }


    private void copyBillData(Map.Entry<String, List<Object>> entry, String billType) {

        List<Object> values = entry.getValue();
        Object[] pks = values.toArray(new Object[values.size()]);
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        // Loads the full bills of that type by key. The workflow step and the copy step both work
        // on this list, in that order.
        DynamicObject[] virts = BusinessDataServiceHelper.load(pks, dataEntityType);
        List<DynamicObject> virtList = Arrays.asList(virts);

        //生成流程处理
        remoteServiceHandle.chargeWfRecord(virtList);

        //复制被冲销单据
        copyBill(virtList);

    }

    /**
     * 获取所有被冲销单据的map
     */
    public Map<String, List<DynamicObject>> getAllCaBilled() {
        return getAllBillMap(GET_ALL_CABILLED);
    }

    /**
     * 获取冲销单据的map
     */

    public Map<String, List<DynamicObject>> getAllCaBill() {
        return getAllBillMap(GET_ALL_CABILL);
    }

    /**
     * 获取红蓝单据的单据
     */
    private Map<String, List<DynamicObject>> getAllBillMap(String name) {
        // Reads the shared map filled during copying; before copyBillAndCaWfRecord runs, that map
        // and so the result are empty.
        Map<String, List<RedBlueWfVo>> redBlueBills = getRedBlueBills();
        Map<String, List<DynamicObject>> redBlueBillMap = new HashMap<>(16);

        for (Map.Entry<String, List<RedBlueWfVo>> redBlueBill : redBlueBills.entrySet()) {
            //billKey为单据标识
            String billKey = redBlueBill.getKey();
            List<DynamicObject> list = new ArrayList<>(16);
            List<RedBlueWfVo> redBlueWfVoList = redBlueBill.getValue();
            for (RedBlueWfVo vo : redBlueWfVoList) {
                // Each pair contributes its copy for GET_ALL_CABILL or its source for
                // GET_ALL_CABILLED. Any other name still keys every bill type, but with an empty
                // list.
                if (GET_ALL_CABILL.equals(name)) {
                    list.add(vo.getCabill());
                    continue;
                }
                if (GET_ALL_CABILLED.equals(name)) {
                    list.add(vo.getCaBilled());
                }
            }
            redBlueBillMap.put(billKey, list);
        }
        return redBlueBillMap;
    }

    /**
     * 深度复制单据
     */
    private void copyBill(List<DynamicObject> srcBillList) {
        // Empty input returns here, before get(0) below would fail.
        if (CollectionUtils.isEmpty(srcBillList)) {
            return;
        }

        // The set drops repeated keys, so each source bill is copied at most once per call.
        Set<Object> pks = srcBillList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        DynamicObjectType dynamicObjectType = srcBillList.get(0).getDynamicObjectType();
        // Reloads with the first bill's type, which assumes every bill in the list shares it.
        DynamicObject[] loads = BusinessDataServiceHelper.load(pks.toArray(), dynamicObjectType);

        for (DynamicObject srcBill : loads) {
            //1、清除单据的主键信息
            DynamicObject copyData = (DynamicObject) OrmUtils.clone(srcBill, true, true);

            //2.设置复制出来的单据的信息(编号、业务时间、制单人等)
            copyBillSetHeadField(srcBill, copyData);

            //3.设置复制单据分录的信息(数量、金额、源单)
            DynamicObjectCollection copyBillEntryList = copyBillSetEntryField(srcBill, copyData);

            // The clone may carry the source's link data, so links are cleared on head and entries
            // before the single link back to the source is added.
            BotpLinkHelper.clearBillLink(copyData);
            BotpLinkHelper.clearBillEntryLink(copyBillEntryList);
            //5.1单据增加链接关系记录
            BotpLinkHelper.addBillLink(srcBill, copyData);
            //5.保存被冲销单据复制单据到redBlue（公共容器）
            addRedBlueBill(srcBill, copyData);

            //6 处理冲销生成后需要记录日志
            caLogService.buildCaLogCaBillEntryData(srcBill, copyData);
        }
    }

    /**
     * 复制单据的头字段处理
     */
    private void copyBillSetHeadField(DynamicObject srcBill, DynamicObject copyData) {
        String billType = srcBill.getDataEntityType().getName();
        // The bill number field name comes from the bill metadata; for example, source number A001
        // becomes CX-A001 on the copy.
        String billNoKey = ((BillEntityType) copyData.getDataEntityType()).getBillNo();

        //设置编号为CX-原单编码
        String origBillNo = srcBill.getString(billNoKey);
        String number = "CX-" + origBillNo;
        copyData.set(billNoKey, number);

        //备注：冲销原单编码及冲销原因
        String remake = "冲销" + srcBill.getString(billNoKey);
        // With reason R the remark reads 冲销A001，原因为:R; with an empty reason only 冲销A001 is kept.
        if (StringUtils.isNotEmpty(caPageVo.getReason())) {
            remake += "，原因为:" + caPageVo.getReason();
        }

        //冲销信息设置
        CaModelField caModelField = caPageVo.getModelField().getCaModelField(billType);
        //备注，业务日期，单据状态，是否冲销，创建时间，创建人，记账日期
        copyData.set(caModelField.getComment(), remake);
        copyData.set(caModelField.getBizTime(), caPageVo.getCaDate());
        // The copy starts in status A with the reversal flag set, a fresh create time and the
        // current user as creator.
        copyData.set("billstatus", "A");
        copyData.set(caModelField.getIsChargeOff(), Boolean.TRUE);

        copyData.set("createtime", new Date());

        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        copyData.set("creator", user);
        copyData.set(caModelField.getBookDate(), caPageVo.getBookDate());
    }

    /**
     * 复制单据的分录字段处理
     */
    private DynamicObjectCollection copyBillSetEntryField(DynamicObject srcBill, DynamicObject copyData) {
        String billType = srcBill.getDataEntityType().getName();
        // Entry and source-reference field names come from the per-type mapping held in caPageVo.
        CaModelField caModelField = caPageVo.getModelField().getCaModelField(billType);
        String billEntryKey = caModelField.getBillEntry();

        DynamicObjectCollection billEntryList = srcBill.getDynamicObjectCollection(billEntryKey);
        DynamicObjectCollection copyBillEntryList = copyData.getDynamicObjectCollection(billEntryKey);

        List<String> proList = CommonUtil.getAmoutAndQtyFieldList(copyData, billEntryKey);
        List<String> afterProList = CommonUtil.getAmoutAndQtyFieldList(copyData, "afterentity");

        // Source and copy entries are paired by index, which relies on the clone keeping the
        // source's entry order and count.
        for (int i = 0; i < copyBillEntryList.size(); i++) {
            DynamicObject copyEntry = copyBillEntryList.get(i);
            DynamicObject billEntry = billEntryList.get(i);

            //设置单据的id和单据分录id
            copyEntry.set(caModelField.getSrcBillEntity(), billType);
            copyEntry.set(caModelField.getSrcBillId(), srcBill.getPkValue());
            copyEntry.set(caModelField.getSrcbBillEntryId(), billEntry.getPkValue());

            //不同的单据处理字段
            if ("im_transinbill".equals(billType)) {
                copyEntry.set("isovertrans", Boolean.FALSE);
            } else if ("im_transoutbill".equals(billType)
                    && StringUtils.isBlank(copyEntry.getString(caModelField.getGroupNumber()))) {
                //调出单如果有合并调出组号则不手动设置；
                copyEntry.set(caModelField.getGroupNumber(), srcBill.getPkValue());
                copyEntry.set(caModelField.getGroupSeq(), billEntry.getPkValue());
            }

            //数量和金额设置
            for (String field : proList) {
                // Each amount or quantity field is negated, so 5 becomes -5 and -2 becomes 2; null
                // values stay null.
                BigDecimal value = copyEntry.getBigDecimal(field);
                if (value != null) {
                    copyEntry.set(field, BigDecimal.ZERO.subtract(value));
                }
            }

            // These three types carry a nested afterentity under each entry. Its rows get their
            // own source fields and negated amounts.
            boolean isTransList = "im_adjustbill".equals(billType)
                    || "im_disassemblebill".equals(billType)
                    || "im_assembbill".equals(billType);

            if (isTransList) {

                DynamicObjectCollection copyBillAfterEntryList = copyEntry.getDynamicObjectCollection("afterentity");
                DynamicObjectCollection billAfterEntryList = billEntry.getDynamicObjectCollection("afterentity");

                // Nested rows are also paired with the source by index.
                for (int j = 0; j < copyBillAfterEntryList.size(); j++) {
                    DynamicObject copyAfterEntry = copyBillAfterEntryList.get(j);
                    DynamicObject afterEntry = billAfterEntryList.get(j);

                    copyAfterEntry.set("subsrcbillentity", billType);
                    copyAfterEntry.set("subsrcbillid", srcBill.getPkValue());
                    copyAfterEntry.set("subsrcbillentryid", afterEntry.getPkValue());

                    for (String field : afterProList) {
                        BigDecimal value = copyAfterEntry.getBigDecimal(field);
                        if (value != null) {
                            copyAfterEntry.set(field, BigDecimal.ZERO.subtract(value));
                        }
                    }
                }
            }
        }
        // Returned so that copyBill can clear the link data on these entries.
        return copyBillEntryList;
    }


    public RemoteServiceHandle getRemoteServiceHandle() {
        return remoteServiceHandle;
    }

    private void setRemoteServiceHandle(RemoteServiceHandle remoteServiceHandle) {
        this.remoteServiceHandle = remoteServiceHandle;
    }

    public Map<String, List<RedBlueWfVo>> getRedBlueBills() {
        return redBlueBills;
    }

    public CaPageVo getCaPageVo() {
        return caPageVo;
    }

    private void setCaPageVo(CaPageVo caPageVo) {
        this.caPageVo = caPageVo;
    }

    /**
     * Replacing the map discards the pairs collected so far, so getAllCaBill and getAllCaBilled no
     * longer see them.
     */
    public void setRedBlueBills(Map<String, List<RedBlueWfVo>> redBlueBills) {
        this.redBlueBills = redBlueBills;
    }

    public CaLogService getCaLogService() {
        return caLogService;
    }

    private void setCaLogService(CaLogService caLogService) {
        this.caLogService = caLogService;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
