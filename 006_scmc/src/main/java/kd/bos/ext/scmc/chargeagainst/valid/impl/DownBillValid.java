/*
 * Rejects a charge-against when a bill still has live downstream bills. For each bill, validate
 * walks its direct downstream bills through the BOTP tracker. It drops bills configured as exempt,
 * already charged off, or covered by write-off records, and recurses into downstream virtual
 * bills, which must be audited and are collected in downVirtBillMap; any other downstream bill
 * left over aborts the operation. The collected virtual bills then go group by group to
 * BillMessageValid and are finally checked against workflow execution records. Instances hold
 * state, so build must run init before validate is called.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.util.CaModelField;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;
import kd.bos.ext.scmc.chargeagainst.util.WfRecordHelper;
import kd.bos.ext.scmc.chargeagainst.valid.CaValida;
import kd.bos.ext.scmc.chargeagainst.vo.BFRowBillResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 校验下游单据是否存在，和下游单据是否有效
 */
public class DownBillValid implements CaValida {

	/**
	 * 无须校验下游单据和被下游单据的映射
	 * 
	 * key=被下游单据number,value=下游单据number<br>
	 */

	private Map<String, List<Object>> noValidData = new HashMap<>(16);

	/**
	 * Receives each group of collected downstream virtual bills in downVirtCheck for its
	 * downstream-dependency check.
	 */
	private BillMessageValid billMessageValid;

	/**
	 * Operation option that receives the CA_ISVIRTLIST variable written by checkDownBill.
	 */
	private OperateOption option;

	/**
	 * 模块字段统一管理
	 */
	private CaModelFieldCaChe modelField;

	private static final String IS_VIRTUAL_BILL = "isvirtualbill";

	private static final String AR_VERIFY_RECORD = "ar_verifyrecord";

	private static final String AR_REVCFMBILL = "ar_revcfmbill";

	private static final String AR_FINARBILL = "ar_finarbill";

	private static final String AP_VERIFYRECORD = "ap_verifyrecord";

	/**
	 * 存储虚单键值对，key=下游单据number，value=down bill 数据行
	 */

	private Map<String, List<DynamicObject>> downVirtBillMap = new HashMap<>(16);

	/**
	 * 转化下游单据
	 */

	private ConvertDataService reader = new ConvertDataService();

	/**
	 * Configuration entity whose enabled rows name source and target bill pairs that skip the
	 * downstream check; read once in init.
	 */
	private static final String IM_CHARGEAGAINST_CHK = "im_chargeagainst_chk";

	/**
	 * 
	 * @param option
	 * @return DownBillValid
	 */

	public static DownBillValid build(OperateOption option, CaModelFieldCaChe modelField,
			BillMessageValid billMessageValid) {
		DownBillValid valid = new DownBillValid();
		valid.setOption(option);
		valid.setModelField(modelField);
		valid.setBillMessageValid(billMessageValid);
		// init must run after the setters, since it fills noValidData, which getDownBill reads.
		valid.init();
		return valid;
	}

	private void init() {
		// 读取缓存数据
		QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
		// Rows come from the entity cache, filtered to enabled entries. Each row adds its tagbill
		// number to the list under its srcbill number, so two rows with the same source give a
		// two-element list.
		Map<Object, DynamicObject> noValids = BusinessDataServiceHelper.loadFromCache(IM_CHARGEAGAINST_CHK,
				"srcbill,tagbill", qFilter.toArray());

		for (DynamicObject valid : noValids.values()) {
			String srcBill = valid.getDynamicObject("srcbill").getString("number");
			String tagBill = valid.getDynamicObject("tagbill").getString("number");
			List<Object> tagList = noValidData.get(srcBill);
			if (tagList == null) {
				tagList = new ArrayList<>(16);
			}
			tagList.add(tagBill);
			noValidData.put(srcBill, tagList);
		}
	}

	@Override
	public void validate(List<DynamicObject> dataEntityList) {
		// Order matters: batchDownBillCheck fills downVirtBillMap, which downVirtCheck and
		// wfBusinessCheck then read. Nothing in this class clears the map, so entries from earlier
		// calls on the same instance stay.
		batchDownBillCheck(dataEntityList);
		
		downVirtCheck();
		
		wfBusinessCheck();
	}
	
	/*
	 * 校验流程实例中的业务单据
	 */
	private void wfBusinessCheck() {
		List<String> pks = new ArrayList<>(8);
		for(Map.Entry<String, List<DynamicObject>> downVirts : downVirtBillMap.entrySet()) {
			List<DynamicObject> values = downVirts.getValue();
			for(DynamicObject ob : values) {
				pks.add(String.valueOf(ob.getPkValue()));
			}
		}
		// Keys are the primary keys of every collected virtual bill, turned into strings; any
		// wf_execution_tree row whose businesskey matches one of them blocks the whole batch.
		boolean result = QueryServiceHelper.exists("wf_execution_tree", new QFilter("businesskey", "in", pks).toArray());
		if(result) {
			throw new KDBizException(ResManager.loadKDString("单据在流程实例中，不允许冲销。", "ChargeAgainstValid_20", "bos-ext-scmc"));
		}
		
	}

	private void batchDownBillCheck(List<DynamicObject> dataEntityList) {
		
		for (DynamicObject dataEntity : dataEntityList) {
			// 下游单据校验
			checkDownBill(dataEntity);
		}
	}
	
	private void downVirtCheck() {
		for (Map.Entry<String, List<DynamicObject>> downVirts : downVirtBillMap.entrySet()) {
			// 需要进行下游依赖校验
			billMessageValid.downBillValidate(downVirts.getValue());
		}
	}

	/**
	 * 校验下游单据，下游虚单递归校验其下游
	 * 
	 * @param dataEntity
	 */

	private void checkDownBill(DynamicObject dataEntity) {
		String billNumber = dataEntity.getDataEntityType().getName();
		// The cast requires a Long primary key; the tracker lookup gets an array holding only this
		// id.
		Long pkValue = (Long) dataEntity.getPkValue();
		// 单据是否存在下游单据，即当前单据的下游是否存在单据
		Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills(billNumber,
				new Long[] { pkValue });
		if (CollectionUtils.isEmpty(dirtTargetBills)) {
			// 不存在下游单据，之后单据无校验必要
			return;
		}
		// The result is keyed by source id, so this picks out this bill's downstream rows; a null
		// list leaves nothing to check.
		List<BFRow> bfRows = dirtTargetBills.get(pkValue);
		// 存在下游单据，获取下游单据数据
		if (bfRows != null) {
			List<DynamicObject> downBillList = getDownBill(billNumber, bfRows);
			// 处理业务单据
			downBillDeal(dataEntity, downBillList);
			// 下游单据放入op变量空间
			option.setVariableValue("CA_ISVIRTLIST", JSONObject.toJSONString(getCaBillPk()));
			// 仍存在需校验的下游单据，直接抛出异常（不允许冲销）
			if (!CollectionUtils.isEmpty(downBillList)) {
				// Whatever downBillDeal left in the list is a non-virtual downstream bill that is
				// not charged off and has no write-off record, so the charge-against is refused.
				// The CA_ISVIRTLIST variable written just before holds the whole accumulated
				// virtual-bill map and is rewritten at each recursion level.
				throw new KDBizException(
						String.format(ResManager.loadKDString("单据%s存在下游单据，不允许冲销。", "ChargeAgainstValid_1", "bos-ext-scmc"),
								CommonUtil.getBillNo(dataEntity)));
			}
		}
	}

	/**
	 * 下游单据处理
	 * 
	 * <pre>
	 *       1）下游虚单记入虚单列表并从列表中移除
	 *       2）已冲销或存在核销记录的单据从列表中移除
	 * </pre>
	 * 
	 *
	 * @param downBillList
	 */

	private void downBillDeal(DynamicObject dataEntity, List<DynamicObject> downBillList) {

		// 是否存在操作记录
		Set<String> wfRecordBills = WfRecordHelper.checkWfRecordBills(dataEntity, modelField);

		// An explicit iterator allows removal during the walk; afterwards only the bills that
		// still block the charge-against remain in downBillList.
		Iterator<DynamicObject> iterator = downBillList.iterator();
		while (iterator.hasNext()) {
			DynamicObject bill = iterator.next();
			String entityNumber = bill.getDataEntityType().getName();
			// 是否是虚单
			boolean isExist = CommonUtil.isExistField(bill, IS_VIRTUAL_BILL);
			// The field-existence check comes first because not every downstream entity defines
			// isvirtualbill. A virtual bill must be audited, is recorded, and has its own
			// downstream bills checked recursively, which can throw; it never blocks the current
			// bill itself.
			if (isExist && bill.getBoolean(IS_VIRTUAL_BILL)) {
				checkVirtStatus(bill);
				addDownBill(bill);
				checkDownBill(bill);
				iterator.remove();
				continue;
			}
			// 检验是否已冲销或存在核销记录
			checkCaBill(iterator, wfRecordBills, bill, entityNumber);
		}
	}

	private void addDownBill(DynamicObject bill) {
		String entityName = bill.getDataEntityType().getName();
		// Groups collected virtual bills by entity name, creating the list on first use.
		List<DynamicObject> downBillList = downVirtBillMap.get(entityName);
		if (downBillList == null) {
			downBillList = new ArrayList<>(16);
		}
		downBillList.add(bill);
		downVirtBillMap.put(entityName, downBillList);
	}

	private BFRowBillResult getBFRowBillResult(BFRowId tid) {
		Long mainTableId = tid.getMainTableId();
		// A row id carries only table and bill ids; the table definition resolves the main table
		// id to the entity number.
		TableDefine tableDefine = reader.loadTableDefine(mainTableId);
		String entityNumber = tableDefine.getEntityNumber();
		Long billId = tid.getBillId();
		return new BFRowBillResult(entityNumber, billId);
	}

	/**
	 * 加载需校验的下游单据
	 */
	private List<DynamicObject> getDownBill(String billNumber, List<BFRow> bfRows) {
		List<DynamicObject> downBillList = new ArrayList<>();
		// key=billnumber,value=billId
		Map<String, List<Long>> downBills = getDownBillIdMap(bfRows);
		for (Map.Entry<String, List<Long>> downBill : downBills.entrySet()) {
			// 跳过配置为无须校验的下游单据
			List<Object> tags = noValidData.get(billNumber);
			String billType = downBill.getKey();
			if (tags != null && tags.contains(billType)) {
				continue;
			}
			Object[] billIds = downBill.getValue().toArray(new Object[downBill.getValue().size()]);
			QFilter qFilter = new QFilter("id", "in", billIds);

			// 根据下游单据number取模块字段，动态拼接查询字段
			StringBuilder fields = new StringBuilder();
			// Charge-off field names differ per entity, so they come from the model-field cache
			// and are appended to the fixed select list that checkCaBill and downBillDeal later
			// read.
			fields.append(getModelField().getCaModelField(billType).getIsChargeOffed());
			fields.append(",").append(getModelField().getCaModelField(billType).getIsChargeOff());
			fields.append(",").append(getModelField().getCaModelField(billType).getIsVirtualBill());
			DynamicObject[] load = BusinessDataServiceHelper.load(billType,
					"billentry.entrysettleorg,billtype,billStatus,billno,biztype,asyncstatus," + fields.toString(),
					qFilter.toArray());
			downBillList.addAll(new ArrayList<>(Arrays.asList(load)));
		}
		return downBillList;
	}

	/*
	 * 获取下游单据与bill entity映射
	 */
	private Map<String, List<Long>> getDownBillIdMap(List<BFRow> bfRows) {
		Map<String, List<Long>> downBills = new HashMap<>(16);
		Iterator<BFRow> iterator = bfRows.iterator();
		// Groups target bill ids by entity number, one id per BFRow; for example, rows for bills
		// 11 and 12 of entity X and bill 30 of entity Y give {X:[11,12], Y:[30]}.
		while (iterator.hasNext()) {
			BFRow next = iterator.next();
			BFRowId tid = next.getId();
			BFRowBillResult bfRowBillResult = getBFRowBillResult(tid);
			String entityNumber = bfRowBillResult.getEntityNumber();
			Long billId = bfRowBillResult.getBillId();
			List<Long> bills = downBills.get(entityNumber);
			if (bills == null) {
				bills = new ArrayList<>();
			}
			bills.add(billId);
			downBills.put(entityNumber, bills);
		}
		return downBills;
	}

	/**
	 * 校验账务账单
	 * 
	 * @param iterator
	 * @param wfRecordBills
	 * @param bill
	 * @param entityNumber
	 */
	private void checkCaBill(Iterator<DynamicObject> iterator, Set<String> wfRecordBills, DynamicObject bill,
			String entityNumber) {
		CaModelField caModelField = modelField.getCaModelField(entityNumber);
		String isChargeOff = caModelField.getIsChargeOff();
		String isChargeOffed = caModelField.getIsChargeOffed();
		boolean isCaEd = getBoolean(bill, isChargeOffed);
		boolean isCa = getBoolean(bill, isChargeOff);
		// A bill that is already charged off, or is itself a charge-off bill, no longer blocks and
		// is removed.
		if (isCaEd || isCa) {
			iterator.remove();
			return;
		}
		// Otherwise it is removed only if its key is among the source bill's write-off record
		// keys. The key is the entity number and primary key joined by '@', for example 'X@1001'.
		if (wfRecordBills.contains(entityNumber + "@" + bill.getPkValue())) {
			iterator.remove();
		}
	}

	private boolean getBoolean(DynamicObject bill, String field) {
		if (null == bill) {
			return false;
		}
		// Returns false for a null bill or when the entity type lacks the field, so entities
		// without the charge-off fields never count as charged off. The cast assumes a bill entity
		// type.
		MainEntityType mainEntityType = (BillEntityType) bill.getDataEntityType();
		if (mainEntityType.getAllFields().containsKey(field)) {
			return bill.getBoolean(field);
		}
		return false;
	}

	private void checkVirtStatus(DynamicObject bill) {
		String billStatusKey = ((BillEntityType) bill.getDataEntityType()).getBillStatus();
		String billNo = CommonUtil.getBillNo(bill);
		String status = bill.getString(billStatusKey);
		// Only the status value "C" passes; any other value, including null, throws with the bill
		// number.
		if (!"C".equals(status)) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("下游虚单%s不是已审核状态，不允许冲销。", "ChargeAgainstValid_15", "bos-ext-scmc"), billNo));
		}

	}

	private Set<String> getWfRecordBills(DynamicObject dataEntity) {
		Set<String> wfRecordBills = new HashSet<>(8);
		// 是否存在wfRecord
		String srcEntryName = dataEntity.getDataEntityType().getName();

		// Only im_saloutbill is matched against AR_VERIFY_RECORD, and only im_purinbill or
		// im_purreceivebill against AP_VERIFYRECORD; any other entity gives an empty set.
		if ("im_saloutbill".equals(srcEntryName)) {
			Set<String> arRecords = getWfRecordSet(dataEntity, srcEntryName, AR_VERIFY_RECORD);
			wfRecordBills.addAll(arRecords);
			// 存在应收核销记录
			for (String record : arRecords) {
				// 目标单据类型@id
				String[] split = record.split("@");
				String billType = split[0];
				// Each key has the form 'type@id'. For AR_REVCFMBILL keys the id part is passed
				// on, so that the AR_FINARBILL sources of that bill are added too.
				if (AR_REVCFMBILL.equals(billType)) {
					arRevcfmWfRecordDeal(wfRecordBills, split[1], billType);
				}
			}
		} else if ("im_purinbill".equals(srcEntryName) || "im_purreceivebill".equals(srcEntryName)) {
			Set<String> arRecords = getWfRecordSet(dataEntity, srcEntryName, AP_VERIFYRECORD);
			wfRecordBills.addAll(arRecords);
		}
		return wfRecordBills;
	}

	/**
	 * arRevcfmWfRecordDeal
	 * <pre>
	 * 	查找该单据的源单，记录其中的应收单
	 * </pre>
	 * @param wfRecordBills
	 * @param pk
	 * @param billType
	 */
	private void arRevcfmWfRecordDeal(Set<String> wfRecordBills, String pk, String billType) {
		Long billId = Long.parseLong(pk);
		Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtSourceBills(billType,
				new Long[] { billId });
		// The source map is keyed by the passed id. getSId takes the source side of each row, and
		// only sources of entity AR_FINARBILL are added as 'ar_finarbill@id'.
		List<BFRow> bfRows = dirtTargetBills.get(billId);
		Iterator<BFRow> iterator = bfRows.iterator();
		while(iterator.hasNext()) {
			BFRow next = iterator.next();
			BFRowId tid = next.getSId();
			BFRowBillResult bfRowBillResult = getBFRowBillResult(tid);
			String entityNumber = bfRowBillResult.getEntityNumber();
			if (AR_FINARBILL.equals(entityNumber)) {
				wfRecordBills.add(entityNumber + "@" + tid.getBillId());
			}
		}
	}

	/**
	 * 获取核销记录
	 * 
	 * @param dataEntity
	 * @param billType
	 * @param WfRecordTable
	 * @return WfSet
	 */
	private Set<String> getWfRecordSet(DynamicObject dataEntity, String billType, String WfRecordTable) {
		CaModelField caModelField = modelField.getCaModelField(billType);
		List<Long> settleorgs = new ArrayList<>(12);
		// Settlement orgs are read from each entry's entrysettleorg, one per entry with repeats
		// kept, and they restrict both record queries.
		DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection(caModelField.getBillEntry());
		for (DynamicObject entry: billentry) {
			DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
			settleorgs.add((Long) settleOrg.getPkValue());
		}

		Set<String> wfRecordBills = new HashSet<>(8);
		
		// First query: records whose header bill is this bill.
		QFilter qFilter = new QFilter("org", "in", settleorgs);
		qFilter.and("billid", "=", dataEntity.getPkValue());
		qFilter.and("billtype", "=", billType);
		
		DynamicObjectCollection wfRecordList = QueryServiceHelper.query(WfRecordTable,
				"billid,billtype,entry.e_billid,entry.e_billtype,entry.e_hadwrittenoff,entry.e_iswrittenoff", qFilter.toArray());
		
		getWfRecord(wfRecordBills, wfRecordList);
		
		// Second query: records that list this bill on an entry line. Both results go into the
		// same set, so duplicate keys collapse.
		QFilter qFilterNew = new QFilter("org", "in", settleorgs);
		qFilterNew.and("entry.e_billid", "=", dataEntity.getPkValue());
		qFilterNew.and("entry.e_billtype", "=", billType);
		
		DynamicObjectCollection wfRecordTwoList = QueryServiceHelper.query(WfRecordTable,
				"billid,billtype,entry.e_billid,entry.e_billtype,entry.e_hadwrittenoff,entry.e_iswrittenoff", qFilterNew.toArray());
		
		getWfRecord(wfRecordBills, wfRecordTwoList);
		
		return wfRecordBills;
	}

	private void getWfRecord(Set<String> wfRecordBills, DynamicObjectCollection wfRecordList) {
		for (DynamicObject wfRecord : wfRecordList) {
			// 是否核销
			boolean entryIsWriteOff = wfRecord.getBoolean("entry.e_iswrittenoff");
			// Rows whose entry is marked e_iswrittenoff are skipped entirely.
			if (entryIsWriteOff) {
				continue;
			}
			// 本单据类型@fbillid
			String reBillIdType = wfRecord.getString("billtype");
			String reBillId = wfRecord.getString("billid");
			wfRecordBills.add(reBillIdType + "@" + reBillId);
			// 对应单据类型@fbillid
			String entryBillId = wfRecord.getString("entry.e_billid");
			String entryBillIdType = wfRecord.getString("entry.e_billtype");
			// 是否核销
			boolean entryHadWriteOff = wfRecord.getBoolean("entry.e_hadwrittenoff");
			// Both the header bill and the entry bill are recorded as 'type@id'.
			wfRecordBills.add(entryBillIdType + "@" + entryBillId);
			
			// 未结清
			if (!entryHadWriteOff) {
				// An entry not yet e_hadwrittenoff also adds the plain marker "false"; the set
				// keeps it once however many rows add it.
				wfRecordBills.add("false");
			}
		}
	}

	private Map<String, List<Object>> getCaBillPk() {
		Map<String, List<Object>> downVirtPkMap = new HashMap<>(16);
		for (Map.Entry<String, List<DynamicObject>> entry : downVirtBillMap.entrySet()) {
			List<DynamicObject> value = entry.getValue();
			if (value != null) {
				// Converts the virtual-bill map into entity name to primary keys for JSON, for
				// example {X:[1001,1002]}; null lists are skipped.
				List<Object> pks = value.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
				downVirtPkMap.put(entry.getKey(), pks);
			}
		}
		return downVirtPkMap;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public CaModelFieldCaChe getModelField() {
		return modelField;
	}

	private void setModelField(CaModelFieldCaChe modelField) {
		this.modelField = modelField;
	}

	private void setBillMessageValid(BillMessageValid billMessageValid) {
		this.billMessageValid = billMessageValid;
	}

	public CaValida getBillMessageValid() {
		return this.billMessageValid;
	}
}
