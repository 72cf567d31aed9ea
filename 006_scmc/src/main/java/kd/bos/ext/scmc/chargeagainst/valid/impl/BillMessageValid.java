/*
 * Checks a batch of inventory bills before they are charged against (reversed), throwing a
 * KDBizException at the first bill that breaks a rule, which aborts the whole batch. validate
 * first loads the organisations allowed to charge against sales-agency bills into
 * salesAgencyAllowCaOrgs. checkBillMessage then runs batch queries over all bill ids for
 * serial-number and fee-allocation records, and walks each bill through type-range, status,
 * business-type, async-status, fee, serial-number and workflow checks. downBillValidate takes the
 * same path for downstream bills but skips the virtual-bill checks and does not reload the
 * organisation set. Per-entity field names come from the CaModelFieldCaChe given to build.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;
import kd.bos.ext.scmc.chargeagainst.util.WfRecordHelper;
import kd.bos.ext.scmc.chargeagainst.valid.CaValida;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description:	冲销单据数据校验 
 *
 */
public class BillMessageValid implements CaValida {

	/**
	 * Maps an entity name to its charge-against field names (virtual-bill flag, charge-off flags);
	 * it must be set through build before any check runs.
	 */
	private CaModelFieldCaChe modelField;
	
	/**
	 * Business type numbers whose bills are rejected in checkCommon, unless the sales-agency
	 * exemption applies to the bill.
	 */
	private static final List<String> FILTER_BIZTYPES = new ArrayList<>(16);

	/**
	 * The only asyncstatus value that lets a bill pass; any other value, null included, is
	 * rejected.
	 */
	private static final String ASYNC_STATUS_SUCCESS = "B";

	/**
	 * Entity names that may be charged against; checkBillRange rejects every other entity type.
	 */
	private static final List<String> CA_BILLS = new ArrayList<>(16);

	/**
	 * Cost adjustment create types that isHasAdjust counts as fee adjustments.
	 */
	private static final String FEE_COST = "I";
	private static final String FEE_SHARE = "D";
	private static final String ASYNC_STATUS = "asyncstatus";
	private static final String DOMAIN = "domain";
	/**
	 * The DOMAIN, DOMAIN_VMI and FEE constants sit beside the checks; DOMAIN and DOMAIN_VMI are
	 * not read by any method of this class.
	 */
	private static final String DOMAIN_VMI = "6";
	
	/**
	 * The fvalue that marks an organisation as allowed in the inventory parameter table.
	 */
	private static final String IS_ALLOW_CA = "1";
    /**
     * Per-instance set filled by validate; on an instance that only ever runs downBillValidate it
     * stays empty, so no organisation is exempted.
     */
    private Set<Long> salesAgencyAllowCaOrgs = new HashSet<>();
	
	static {
		FILTER_BIZTYPES.add("230");
		FILTER_BIZTYPES.add("2301");
		FILTER_BIZTYPES.add("4011");
		FILTER_BIZTYPES.add("4051");
		FILTER_BIZTYPES.add("408");
		FILTER_BIZTYPES.add("4041");
		FILTER_BIZTYPES.add("4031");
		
		CA_BILLS.add("im_transdirbill");
		CA_BILLS.add("im_saloutbill");// 销售出库单
		CA_BILLS.add("im_purinbill");// 采购入库单
		CA_BILLS.add("im_purreceivebill");
		CA_BILLS.add("im_otherinbill");// 其他入库单
		CA_BILLS.add("im_materialreqoutbill");// 材料出库单
		CA_BILLS.add("im_adjustbill");
		CA_BILLS.add("im_assembbill"); // 组装单
		CA_BILLS.add("im_disassemblebill"); // 拆卸单
		CA_BILLS.add("im_locationtransfer"); // 货位转移单
		CA_BILLS.add("im_transinbill"); // 调拨入库单
		CA_BILLS.add("im_transoutbill"); // 调拨出库单
		CA_BILLS.add("im_productinbill");// 产品入库单
		CA_BILLS.add("im_otheroutbill");// 其他出库单
		CA_BILLS.add("im_mdc_mftproorder");
		CA_BILLS.add("im_mdc_mftreturnorder");
		CA_BILLS.add("im_mdc_mftfeedorder");
		CA_BILLS.add("im_mdc_mftmanuinbill");
		CA_BILLS.add("im_mdc_mftreturnbill");
		CA_BILLS.add("im_mdc_omcmplinbill");
		CA_BILLS.add("im_mdc_omfeedbill");
		CA_BILLS.add("im_mdc_omoutbill");
		CA_BILLS.add("im_mdc_omreturnbill");
	}
	
	/**
	 * Factory used instead of the constructor so that modelField is always set before validation.
	 */
	public static BillMessageValid build(CaModelFieldCaChe modelField) {
		BillMessageValid valid = new BillMessageValid();
		valid.setModelField(modelField);
		return valid;
	}
	
	@Override
	public void validate(List<DynamicObject> dataEntity) {
		// The parameter table is read again on every validate call, so a changed setting applies
		// to the next batch.
		salesAgencyAllowCaOrgs = getParam();
		checkBillMessage(dataEntity,Boolean.FALSE);
	}
	
	/**
	 * Downstream bills skip both virtual-bill checks and reuse the organisation set left by the
	 * last validate call on this instance.
	 */
	public void downBillValidate(List<DynamicObject> dataEntity) {
		checkBillMessage(dataEntity,Boolean.TRUE);
	}

	/**
	 * Reads every inventory parameter row keyed isSalesAgencyAllowCa from the scm route and keeps
	 * the org ids whose value is exactly "1"; rows with any other value, null included, are left
	 * out.
	 */
	private Set<Long> getParam() {
		Set<Long> result = new HashSet<>();
		// 读取库存参数：委托代销单据是否允许冲销，按库存组织取值
		DBRoute route = new DBRoute("scm");
		
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select forgid,fkey,fvalue from t_im_invdbparam where fkey = 'isSalesAgencyAllowCa'");
		DataSet paramSet =DB.queryDataSet("ChargeAgainstServer", route, sqlBuilder);
		Iterator iterator = paramSet.iterator();
		while(iterator.hasNext()) {
			Row param = (Row)iterator.next();
			if(IS_ALLOW_CA.equals(param.getString("fvalue"))) {
				result.add(param.getLong("forgid"));
			}
		}
		return result;
	}

	/**
	 * 冲销单据数据校验
	 * 
	 */
	private void checkBillMessage(List<DynamicObject> dataEntityList, Boolean isDownCheck) {
		// The batch lookups below each run one query for all bills, and the loop then tests
		// membership by primary key; this avoids a query per bill.
		List<Object> billIds = getBillIds(dataEntityList);
		Set<Object> snreSet = getSnreSet(billIds);
		Set<Object> feeDivideSet = getFeeDivideSet(billIds);
		getReverseChange(billIds);
		// Checks run in a fixed order per bill, so the first rule broken decides which message the
		// user sees.
		for (DynamicObject dataEntity : dataEntityList) {
			if (!isDownCheck) {
				checkVirtBill(dataEntity);
				checkCoreBillIsVirtBill(dataEntity);
			}

			checkBillRange(dataEntity, isDownCheck);

			// 单据状态校验
			checkCommon(dataEntity);

			// 费用分摊数据校验
			checkFeeDivideSet(dataEntity, feeDivideSet);

			getSnreSet(dataEntity, snreSet);

			// Workflow-record checks are delegated to WfRecordHelper with the same field cache.
			WfRecordHelper.checkWfRecordBills(dataEntity,modelField);
		}
	}

	/**
	 * 预留转移单校验
	 * 
	 * @param dataEntity
	 */
	private void checkReverse(DynamicObject dataEntity, Set<Object> reverseChanges) {
		String billNo = CommonUtil.getBillNo(dataEntity);
		if (reverseChanges.contains(dataEntity.getPkValue())) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据%s有预留转移记录，不允许冲销。", "ChargeAgainstValid_19", "bos-ext-scmc", new Object[0]), billNo));
		}
	}

	/**
	 * 获取bill ID
	 * 
	 * @param dataEntityList
	 * @return
	 */
	private List<Object> getBillIds(List<DynamicObject> dataEntityList) {
		// Keeps input order and duplicates; it is only used to build "in" filters.
		List<Object> list = new ArrayList<>(16);
		for (DynamicObject ob : dataEntityList) {
			list.add(ob.getPkValue());
		}
		return list;
	}

	/**
	 * 销售出库单 采购入库单的核销记录校验
	 * 
	 * @param dataEntity
	 */
	private void checkVerifyRecord(DynamicObject dataEntity) {

		String billNumber = dataEntity.getDataEntityType().getName();
		QFilter emptyQfilter = new QFilter("writeofftypeid", ">", 0);
		boolean isArVerifyrecord;
		if ("im_saloutbill".equals(billNumber)) {
			QFilter qFilter = new QFilter("billid", "=", dataEntity.getPkValue());
			qFilter.and("billtype", "=", billNumber);
			QFilter qFilterTwo = new QFilter("entry.e_billid", "=", dataEntity.getPkValue());
			qFilterTwo.and("entry.e_billtype", "=", billNumber);
			qFilter.or(qFilterTwo);
			qFilter.and(emptyQfilter);
			isArVerifyrecord = QueryServiceHelper.exists("ar_verifyrecord", qFilter.toArray());
			if (isArVerifyrecord == true) {
				throw new KDBizException(String.format(ResManager.loadKDString("单据%s有核销记录，不允许冲销。", "ChargeAgainstValid_7", "bos-ext-scmc", new Object[0]), CommonUtil.getBillNo(dataEntity)));
			}
		}else if("im_purinbill".equals(billNumber)) {
			QFilter qFilter = new QFilter("billid", "=", dataEntity.getPkValue());
			qFilter.and("billtype", "=", billNumber);
			QFilter qFilterTwo = new QFilter("entry.e_billid", "=", dataEntity.getPkValue());
			qFilterTwo.and("entry.e_billtype", "=", billNumber);
			qFilter.or(qFilterTwo);
			qFilter.and(emptyQfilter);
			isArVerifyrecord = QueryServiceHelper.exists("ap_verifyrecord", qFilter.toArray());
			if (isArVerifyrecord) {
			    throw new KDBizException(String.format(ResManager.loadKDString("单据%s有核销记录，不允许冲销", "ChargeAgainstValid_7", "bos-ext-scmc", new Object[0]), CommonUtil.getBillNo(dataEntity)));
			}
		}
		
	}

	/**
	 * 单据是否为虚单校验
	 * 
	 * @param dataEntity
	 */
	private void checkVirtBill(DynamicObject dataEntity) {

		// Entity types whose mapping names no virtual-bill field, or whose data lacks it, skip
		// this check.
		String isVirtualBillField = modelField.getCaModelField(dataEntity.getDataEntityType().getName()).getIsVirtualBill();

		if (!CommonUtil.isExistField(dataEntity, isVirtualBillField)) {
			return;
		}

		boolean isVirtualBill = dataEntity.getBoolean(isVirtualBillField);
		if (isVirtualBill == true) {
			throw new KDBizException(ResManager.loadKDString("虚单不允许冲销。", "ChargeAgainstValid_9", "bos-ext-scmc", new Object[0]));
		}
	}

	/**
	 * 单据是否在冲销范围
	 * 
	 * @param dataEntity
	 * @param isDownCheck
	 */
	private void checkBillRange(DynamicObject dataEntity, Boolean isDownCheck) {

		// The message for downstream bills puts the display name in the first slot and the bill
		// number in the second; the one for source bills gives only the number and the display
		// name.
		String billNo = CommonUtil.getBillNo(dataEntity);
		String billName = dataEntity.getDataEntityType().getDisplayName().getLocaleValue();
		String billNumber = dataEntity.getDataEntityType().getDisplayName().getLocaleValue();
		String billType = dataEntity.getDataEntityType().getName();

		// Example: an entity named im_purinbill passes, while any name not added in the static
		// block throws at once.
		if (!CA_BILLS.contains(billType)) {
			if (isDownCheck) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("%s下游单据%s的单据类型为%s，不允许冲销。", "ChargeAgainstValid_10", "bos-ext-scmc",
								new Object[0]),
						billName, billNo, billNumber));
			} else {
				throw new KDBizException(String
						.format(ResManager.loadKDString("单据%s的单据类型为%s，不允许冲销。", "ChargeAgainstValid_10", "bos-ext-scmc", new Object[0]), billNo, billNumber));
			}
		}
	}

	/**
	 * 冲销状态、单据状态、业务类型及异步状态校验
	 * 
	 * @param dataEntity
	 */
	private void checkCommon(DynamicObject dataEntity) {

		String billNo = CommonUtil.getBillNo(dataEntity);
		// Both flags are read through the per-entity mapping, so each bill type may store them
		// under its own field names.
		boolean caBill = dataEntity.getBoolean(modelField.getCaModelField(dataEntity.getDataEntityType().getName()).getIsChargeOff());
		boolean alreadyCa = dataEntity.getBoolean(modelField.getCaModelField(dataEntity.getDataEntityType().getName()).getIsChargeOffed());				
		if (caBill || alreadyCa) {
			throw new KDBizException(ResManager.loadKDString("冲销单据和已被冲销单据不允许冲销。", "ChargeAgainstValid_3", "bos-ext-scmc", new Object[0]));
		}
		String billStatusKey = ((BillEntityType) dataEntity.getDataEntityType()).getBillStatus();
		String billStatus = dataEntity.getString(billStatusKey);
		// Status A or B is rejected; every other status value, null included, passes this step.
		if ("A".equals(billStatus) || "B".equals(billStatus)) {
			throw new KDBizException(ResManager.loadKDString("只有单据状态为非“暂存”、“提交”状态时，才能进行冲销。", "ChargeAgainstValid_4", "bos-ext-scmc", new Object[0]));
		}
		
		// 委托、代销单据，不可冲销
		IDataEntityProperty bizTypeProp = ((BillEntityType) dataEntity.getDataEntityType()).findProperty("biztype");
		// With no biztype property the number stays empty; since an empty string is not in
		// FILTER_BIZTYPES, such bills pass the business-type check.
		String number = "";
		if (bizTypeProp != null) {
			DynamicObject bizType = dataEntity.getDynamicObject("biztype");
			number = bizType.getString("number");
		}
		
		IDataEntityProperty invSchePerty = ((BillEntityType) dataEntity.getDataEntityType()).findProperty("invscheme");
		String invSchemeNum = "";
		if(invSchePerty != null) {
			DynamicObject invScheme = dataEntity.getDynamicObject("invscheme");
			invSchemeNum = invScheme.getString("number");
		}
		boolean bizTypeIsAllowCa;
		// Exemption example: a bill with biztype 230 and invscheme 211 in an organisation found by
		// getParam passes; the same bill in another organisation is rejected because 230 is in
		// FILTER_BIZTYPES. Biztype 2301 or 4011 is never exempted.
		boolean isAllowCa = salesAgencyAllowCaOrgs.contains(dataEntity.getLong("org.id"))&&"230".equals(number)&&"211".equals(invSchemeNum);
		if(isAllowCa) {
			bizTypeIsAllowCa = false;
		}else {
			bizTypeIsAllowCa = FILTER_BIZTYPES.contains(number);
		}		
		if(bizTypeIsAllowCa) {
			throw new KDBizException(ResManager.loadKDString("业务类型为委托代销、委外的单据不允许冲销。", "ChargeAgainstValid_5", "bos-ext-scmc", new Object[0]));
		}

		// Entities without an asyncstatus field skip the async check altogether and the method
		// returns here.
		boolean isExist = CommonUtil.isExistField(dataEntity, ASYNC_STATUS);
		if (!isExist) {
			return;
		}

		String asyncStatus = dataEntity.getString(ASYNC_STATUS);
		if (!ASYNC_STATUS_SUCCESS.equals(asyncStatus)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据%s异步服务未执行完成，不允许冲销。", "ChargeAgainstValid_6", "bos-ext-scmc", new Object[0]), billNo));
		}
	}

	/**
	 * 校验费用分摊记录
	 * 
	 * @param dataEntity
	 */
	private void checkFeeDivideSet(final DynamicObject dataEntity, Set<Object> feeDivideSet) {
		String billNo = CommonUtil.getBillNo(dataEntity);
		// feeDivideSet holds the bizbillid values found by getFeeDivideSet, so this is a key
		// lookup with no query.
		if (feeDivideSet.contains(dataEntity.getPkValue())) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据%s有费用分摊记录，不允许冲销。", "ChargeAgainstValid_12", "bos-ext-scmc", new Object[0]), billNo));

		}
	}

	/**
	 * 获取有费用分摊记录的单据
	 * 
	 * @param billIds
	 * @return
	 */
	private Set<Object> getFeeDivideSet(List<Object> billIds) {		
		final Set<Object> feeDivideBills = new HashSet<>();
		
		// Each cost record points back to its bill through bizbillid; records not tied to any of
		// these bills are not loaded.
		final QFilter qFilter = new QFilter("bizbillid", "in", billIds);
		final DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord",
				"billno,bizbillid,subentryentity.id,subentryentityest.id", qFilter.toArray());
		for (DynamicObject record : costRecords) {
			// Runs one existence query per cost record, so the query count grows with the number
			// of records found.
			boolean isHasAdjust = isHasAdjust(Collections.singletonList(record.getPkValue()));
			final DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
			Object bizBillId = record.get("bizbillid");
			for (DynamicObject entry : entrys) {
				DynamicObjectCollection divideEntry = entry.getDynamicObjectCollection("subentryentity");
				DynamicObjectCollection estimateEntry = entry.getDynamicObjectCollection("subentryentityest");

				// A bill is marked when any entry of its cost record has allocation or estimate
				// sub-entries, or when a fee adjustment exists; a record with no entries marks
				// nothing, even when an adjustment exists.
				if (!CollectionUtils.isEmpty(estimateEntry) || !CollectionUtils.isEmpty(divideEntry) || isHasAdjust) {
					// 记录单据上的分摊记录
					feeDivideBills.add(bizBillId);
					continue;
				}
			}
		}
		return feeDivideBills;
	}

	/**
	 * 核算成本记录是否存在费用类调整单
	 * 
	 * @param list
	 * @return
	 */
	private boolean isHasAdjust(List<Object> list) {
		// Only adjustments whose create type is FEE_COST or FEE_SHARE count.
		List<Object> createTypeList = new ArrayList<>();
		createTypeList.add(FEE_COST);
		createTypeList.add(FEE_SHARE);

		// The cost record id is matched against the adjustment's entry invbillid.
		final QFilter qFilter = new QFilter("entryentity.invbillid", "in", list);
		qFilter.and("createtype", "in", createTypeList);
		return QueryServiceHelper.exists("cal_costadjustbill", qFilter.toArray());

	}

	/**
	 * 获取序列号绑定的单据
	 * 
	 * @param billIds
	 */
	private Set<Object> getSnreSet(List<Object> billIds) {

		// Any sbs_billsnrelation row whose billid is one of the batch ids marks that bill as
		// serial-number bound.
		final QFilter qFilterSnre = new QFilter("billid", "in", billIds);

		DynamicObjectCollection snreList = QueryServiceHelper.query("sbs_billsnrelation", "billid",
				qFilterSnre.toArray());

		// The set drops duplicates, so a bill with many serial numbers is stored once.
		Set<Object> set = new HashSet<>(16);
		for (DynamicObject snre : snreList) {
			set.add(snre.get("billid"));
		}
		return set;
	}

	/**
	 * 获取有预留转移记录的单据
	 * 
	 * @param billIds
	 */
	private Set<Object> getReverseChange(List<Object> billIds) {

		// Collects the ids of the batch bills that have msmod_reservetrans rows, in the same way
		// as the serial-number query.
		final QFilter qFilterSnre = new QFilter("billid", "in", billIds);

		DynamicObjectCollection snreList = QueryServiceHelper.query("msmod_reservetrans", "billid",
				qFilterSnre.toArray());

		Set<Object> set = new HashSet<>(16);
		for (DynamicObject snre : snreList) {
			set.add(snre.get("billid"));
		}
		return set;
	}

	/**
	 * 序列号管理校验
	 * 
	 * @param dataEntity
	 */
	private void getSnreSet(final DynamicObject dataEntity, Set<Object> snreSet) {
		String billNo = CommonUtil.getBillNo(dataEntity);
		// Membership in snreSet alone rejects the bill, whatever the count of serial numbers
		// linked to it.
		if (snreSet.contains(dataEntity.getPkValue())) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据%s有序列号不允许冲销。", "ChargeAgainstValid_13", "bos-ext-scmc", new Object[0]), billNo));

		}
	}

	/**
	 * 核心单据是不是虚单校验
	 * 
	 * @param dataEntity
	 */
	private void checkCoreBillIsVirtBill(DynamicObject dataEntity) {
		String billNumber = dataEntity.getDataEntityType().getName();
		// Only sales outbound and purchase inbound bills carry core-bill links that are checked
		// here.
		if (!("im_saloutbill".equals(billNumber) || "im_purinbill".equals(billNumber))) {
			return;
		}
		// 1 构建核心单据的单据实体和单据ID的map
		Map<String, Set<Long>> mainBills = new HashMap<>(16);
		DynamicObjectCollection billEntryList = dataEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject billEntry : billEntryList) {
			Long mainBillId = billEntry.getLong("mainbillid");
			String mainBillEntity = billEntry.getString("mainbillentity");
			// Entries with a blank mainbillentity are skipped; their mainbillid is never queried.
			if (StringUtils.isNotEmpty(mainBillEntity)) {
				Set<Long> billIds = mainBills.get(mainBillEntity);
				// A new set is made when the entity is not yet in the map; putting it back each
				// time keeps the map correct on both paths.
				if (CollectionUtils.isEmpty(billIds)) {
					billIds = new HashSet<>(16);
				}
				billIds.add(mainBillId);
				mainBills.put(mainBillEntity, billIds);
			}
		}

		// 2 遍历map校验单据是否为虚单
		for (Map.Entry<String, Set<Long>> mainBill : mainBills.entrySet()) {
			String billType = mainBill.getKey();
			String isVirtualBillField = modelField.getCaModelField(billType).getIsVirtualBill();
			// Core entity types without a virtual-bill field are skipped instead of failing the
			// query.
			boolean existField = CommonUtil.isExistField(billType, isVirtualBillField);
			if (!existField) {
				continue;
			}
			// One existence query per core entity type covers all its ids; example: two entries
			// pointing to ids 10 and 11 of the same type give a single query on "id in (10, 11)".
			final QFilter qFilter = new QFilter(isVirtualBillField, "=", Boolean.TRUE);
			qFilter.and("id", "in", mainBill.getValue());
			boolean exists = QueryServiceHelper.exists(mainBill.getKey(), qFilter.toArray());
			if (exists) {
				throw new KDBizException(ResManager.loadKDString("核心单据为虚单，不允许冲销。", "ChargeAgainstValid_2", "bos-ext-scmc", new Object[0]));

			}
		}
	}

	/**
	 * Private so that only build assigns the field cache.
	 */
	private void setModelField(CaModelFieldCaChe modelField) {
		this.modelField = modelField;
	}
}
