/*
 * Completes the payable bills (ap_finapbill) that a conversion rule has produced. afterConvert
 * gathers the target bills, and prepareData bulk-loads what they need into instance fields: org
 * init info, per-org tax flags, suppliers, customers, user payees, farm-product rates and split
 * schemes. Bills with no org are then dropped. A first pass fills header defaults, recalculates
 * detail amounts and, in push-and-save mode, collects lines by bill id in detailEntriesCache. A
 * second pass totals the lines into the header, builds the payment plan and due date, and book
 * dates are set last. The passes must run in this order because the totals read a cache that only
 * the first pass fills.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ApPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ConditionServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.enums.InvoiceBizTypeEnum;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.PriceTotalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 源单转换生成应付单(ap_finapbill)的转换插件.
 */
public class BillToFinApConvertPlugin extends AbstractConvertPlugIn {
	private static final Log logger = LogFactory.getLog(BillToFinApConvertPlugin.class);
	/** 开票依据所属业务类型ID */
	private static final String FI_BIZ_ID = "83bfebc8000002ac";

	/**
	 * Org init records keyed by org id, filled once in prepareData and read for every bill by
	 * checkOrgInit, setBizDate and setInitValue.
	 */
	private Map<Long, DynamicObject> orgInitMap;
	/**
	 * Split schemes for ap_finapbill, loaded once in prepareData; setPlanEntryValue matches each
	 * bill against them.
	 */
	private DynamicObject[] needMatchSplitSchemes;
	/** 供应商信息结构(key:供应商ID;value:供应商对象) */
	private Map<Object, DynamicObject> supplierMap = new HashMap<>(8);
	/** 客户信息结构(key:客户ID;value:客户对象) */
	private Map<Object, DynamicObject> customerMap = new HashMap<>(8);
	/** 员工信息结构(key:员工ID;value:员工收款方对象) */
	private Map<Object, DynamicObject> userMap = new HashMap<>(8);
	/** 默认开票依据(SP00002_S) */
	private Map<Object, DynamicObject> specInvoiceTypeMap = new HashMap<>(2);
	/** 供应商和开票依据的对应关系 */
	private final Map<Object, DynamicObject> supplierIdToInvoiceTypeMap = new HashMap<>(8);
	/** 内部往来单位ID */
	private final List<Object> bizPartnerIds = new ArrayList<>(8);
	/** 物料ID与抵扣率的对应关系 */
	private final Map<Long, BigDecimal> farmRateMap = new HashMap<>(8);
	/** 记录组织是否核算增值税 */
	private final Map<Long, Boolean> orgIsTaxMap = new HashMap<>(1);
	/** 单位换算率的查询帮助类 */
	private final QueryUtil queryUtil = new QueryUtil();
	/** 应付单分录缓存数据 */
	private final Map<Long, List<DynamicObject>> detailEntriesCache = new HashMap<>(1);

	/**
	 * 初始化操作.
	 * 
	 * @param e 变量初始化参数
	 */
	public void initVariable(InitVariableEventArgs e) {
		// 无需初始化
	}

	/**
	 * 生成目标DbEntity数据事件.
	 * 
	 * @param e 生成目标DbEntity数据事件参数
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		logger.info("BillToFinApConvertPlugin.afterConvert start");
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Only entities of the target main type are processed; anything else in the target set is
		// left untouched.
		ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(getTgtMainType().getExtendName());

		List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
		for (ExtendedDataEntity extendEntity : extendEntites) {
			entities.add(extendEntity.getDataEntity());
		}

		// Must run before the loops below, because every lookup map they read (orgInitMap,
		// orgIsTaxMap, supplierMap and so on) is filled here.
		prepareData(entities);
		// 转换出的单据中应付组织为空，那就没有后续处理的意义了
		entities.removeIf(bill -> ObjectUtils.isEmpty(bill.getDynamicObject("org")));

		for (DynamicObject finApBill : entities) {
			DynamicObject org = finApBill.getDynamicObject("org");
				
			// Checks the org against its loaded init record before any value is derived from it.
			InitServiceHelper.checkOrgInit(org, orgInitMap, false);
			// 单据头赋值
			setHeadValue(finApBill);
			// 分录赋值
			setDetailEntryValue(finApBill);
		}
		
		// 统计单据头的金额信息
		for (DynamicObject finApBill : entities) {
			// Runs in a separate loop so that, in push-and-save mode, every converted bill sharing
			// an id has already added its lines to detailEntriesCache before any header total is
			// summed.
			setHeadAmtValue(finApBill);
			// 计划生成
			setPlanEntryValue(finApBill);
		}

		// Book dates are set in one call for all remaining bills, after amounts and plans are
		// final.
		BookDateHelper.setBookDate(entities.toArray(new DynamicObject[] {}), false);

		logger.info("BillToFinApConvertPlugin.afterConvert end");
	}

	/**
	 * 准备数据.
	 * 
	 * @param entities 转换目标实体集
	 */
	private void prepareData(List<DynamicObject> entities) {
		// Reads every bill once to collect the ids to load, so each master-data table is queried a
		// single time rather than once per bill.
		logger.info("BillToFinApConvertPlugin.prepareData start");

		Set<Long> orgIds = new HashSet<>(1);
		Set<Long> materialIds = new HashSet<>(8);
		Map<String, List<Object>> asstactTypeToAsstactIdMap = new HashMap<>(8);

		for (DynamicObject entity : entities) {
			// Groups counterpart ids by counterpart type (for example bd_supplier, bd_customer,
			// bos_user); each group becomes one "id in" query below.
			List<Object> asstactIds = asstactTypeToAsstactIdMap.computeIfAbsent(
					entity.getString("asstacttype"),
					c -> new ArrayList<>(8));
			asstactIds.add(entity.getLong("asstact.id"));

			// 收款人不一样，收款银行账号就要为收款人的，针对付款属性供应商类型要处理
			if ("bd_supplier".equals(entity.getString("asstacttype"))
					&& !ObjectUtils.isEmpty(entity.getDynamicObject("receivingsupplierid"))) {
				// The receiving supplier's id is added to the supplier group so that its bank rows
				// are in supplierMap when setHeadValue takes the payee account from it.
				asstactIds.add(entity.getLong("receivingsupplierid.id"));
			}

			long orgId = entity.getLong("org.id");
			if (orgId != 0L) {
				// Org id 0 means no org; such bills are removed in afterConvert and need no init
				// or tax data.
				orgIds.add(orgId);
			}

			// Material ids from all lines are collected so that farm-product deductible rates can
			// be loaded in one query.
			DynamicObjectCollection detailEntries = entity.getDynamicObjectCollection("detailentry");
			for (DynamicObject detailEntry : detailEntries) {
				long materialId = detailEntry.getLong("material.id");
				if (materialId != 0L) {
					materialIds.add(materialId);
				}
			}
		}

		this.orgInitMap = InitServiceHelper.loadInitInfos(orgIds, false);
		for (Long orgId : orgIds) {
			// Caches per org whether VAT is calculated; setDetailEntryValue reads this map and
			// relies on every remaining bill's org being present here.
			orgIsTaxMap.put(orgId, TaxCodeConvertHelper.isNeedTax(orgId, false));
		}

		// 加载供应商，客户，员工的默认收款账号
		List<Object> supplierIds = asstactTypeToAsstactIdMap.get("bd_supplier");
		if (supplierIds != null && supplierIds.size() > 0) {
			// Replaces the default empty map only when there are suppliers; the selected fields
			// cover internal company, payment currency, bank rows and invoice category, which are
			// all read later.
			this.supplierMap = BusinessDataServiceHelper.loadFromCache("bd_supplier",
					"internal_company, paymentcurrency, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank,invoicecategory",
					new QFilter[] { new QFilter("id", "in", supplierIds) });

			// 查询供应商关联的开票依据
			Set<Long> invoiceCategoryIdSet = supplierMap.values().stream()
					.map(t -> t.getLong("invoicecategory.id")).collect(Collectors.toSet());
			// Loads only the invoice business types that list one of the suppliers' categories and
			// belong to the FI_BIZ_ID business.
			QFilter invoiceBizTypeFilter = new QFilter("mulinvoicetype.fbasedataid", "in", invoiceCategoryIdSet)
					.and("mulbiz.fbasedataid", "=", FI_BIZ_ID);
			Map<Object, DynamicObject> invoiceBizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype",
					"number,id,mulinvoicetype",
					new QFilter[] { invoiceBizTypeFilter});

			for (Map.Entry<Object, DynamicObject> supplierEntrySet : supplierMap.entrySet()) {
				DynamicObject supplier = supplierEntrySet.getValue();
				DynamicObject intercompany = supplier.getDynamicObject("internal_company");
				if (intercompany != null) {
					// A supplier linked to an internal company counts as a business partner;
					// setHeadValue sets relationpay from this list.
					this.bizPartnerIds.add(supplier.getPkValue());
				}

				Long invoiceTypeId = supplier.getLong("invoicecategory.id");
				// A supplier with no invoice category gets no mapping here and falls back to the
				// default type in setHeadValue.
				if (invoiceTypeId == 0) {
					continue;
				}
				for (Map.Entry<Object, DynamicObject> bizTypeIdEntry : invoiceBizTypeMap.entrySet()) {
					DynamicObject invoiceBizType = bizTypeIdEntry.getValue();
					DynamicObjectCollection mulInvoiceTypes = invoiceBizType.getDynamicObjectCollection("mulinvoicetype");
					Set<Long> invoiceTypeIds = mulInvoiceTypes.stream().map(t->t.getLong("FBasedataId.id"))
							.collect(Collectors.toSet());
					// A supplier is mapped to a biz type whose invoice-type list contains its
					// category; if several match, the last one iterated wins.
					if (invoiceTypeIds.contains(invoiceTypeId)) {
						this.supplierIdToInvoiceTypeMap.put(supplier.getLong("id"), invoiceBizType);
					}
				}

			}
		}

		List<Object> customerPks = asstactTypeToAsstactIdMap.get("bd_customer");
		if (!ObjectUtils.isEmpty(customerPks)) {
			// Customers are loaded for bank rows and internal company, and the same
			// business-partner rule applies as for suppliers.
			this.customerMap = BusinessDataServiceHelper.loadFromCache("bd_customer",
					"internal_company,entry_bank.bankaccount,entry_bank.bank,entry_bank.isdefault_bank",
					new QFilter[] { new QFilter("id", "in", customerPks) });
			for (Map.Entry<Object, DynamicObject> customerEntrySet : customerMap.entrySet()) {
				DynamicObject customer = customerEntrySet.getValue();
				DynamicObject intercompany = customer.getDynamicObject("internal_company");
				if (intercompany != null) {
					this.bizPartnerIds.add(customer.getPkValue());
				}
			}
		}

		List<Object> userPks = asstactTypeToAsstactIdMap.get("bos_user");
		if (!ObjectUtils.isEmpty(userPks)) {
			QFilter qFilterEnable = new QFilter("enable", "=", Boolean.TRUE);
			// Only enabled payees with status C for the given users are loaded, sorted so that
			// default payees come first.
			QFilter[] filters = new QFilter[] { new QFilter("payer", "in", userPks),
					new QFilter("status", "=", Character.valueOf('C')), qFilterEnable };
			Map<Object, DynamicObject> payeerMap = BusinessDataServiceHelper.loadFromCache("er_payeer",
					"id,payer,payerbank,payeraccount", filters, "isdefault desc");
			// 按默认优先的收款方列表去重，形成最终userMap
			for (Map.Entry<Object, DynamicObject> map : payeerMap.entrySet()) {
				DynamicObject payeer = map.getValue();
				DynamicObject payer = payeer.getDynamicObject("payer");
				// Keeps the first payee met for each user and ignores later ones, so each user
				// maps to exactly one payee.
				if (!userMap.containsKey(payer.getPkValue())) {
					userMap.put(payer.getPkValue(), payeer);
				}
			}
		}

		if (materialIds.size() > 0) {
			Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material",
					"id,farmproducts,deductiblerate",
					new QFilter[] { new QFilter("id", "in", materialIds) });
			for (Map.Entry<Object, DynamicObject> entrySet : materialMap.entrySet()) {
				DynamicObject material = entrySet.getValue();
				boolean isFarmProducts = material.getBoolean("farmproducts");
				if (isFarmProducts) {
					// Only farm products are put in the map; farmDeductibleRate falls back to the
					// line tax rate for every other material.
					farmRateMap.put(material.getLong("id"), material.getBigDecimal("deductiblerate"));
				}
			}
		}
		// Loads the default SP00002_S invoice biz type, used when a supplier has no mapped type.
		this.specInvoiceTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype",
				"number,id,mulinvoicetype", new QFilter[] {
						new QFilter("id", "=", Long.valueOf(InvoiceBizTypeEnum.SP00002_S.getValue()))
								.and("mulbiz.fbasedataid", "=", FI_BIZ_ID)});
		this.needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ap_finapbill");
		logger.info("BillToFinApConvertPlugin.prepareData end");
	}

	/**
	 * 设置单据头的值.
	 * @param finApBill 转换后的应付单单据数据
	 */
	private void setHeadValue(DynamicObject finApBill) {
		logger.info("BillToFinApConvertPlugin.setHeadValue start");
		
		DynamicObject org = finApBill.getDynamicObject("org");
		// The business date is derived from the org's init record together with the conversion
		// rule.
		InitServiceHelper.setBizDate(finApBill, orgInitMap.get(org.getLong("id")), getRule());

		// Tells setInitValue whether the rule itself maps the exchange rate, so that a mapped rate
		// can be treated differently from a derived one.
		boolean isSettingForExchange = BOTPHelper.ruleIsSetting(getRule(), true, "exchangerate");
		InitServiceHelper.setInitValue(finApBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);

		// 付款组织
		DynamicObject payorg = finApBill.getDynamicObject("payorg");
		// A pay org that is missing, or is not a fund org, is replaced by the bill's org.
		if (ObjectUtils.isEmpty(payorg) || !payorg.getBoolean("fisbankroll")) {
			finApBill.set("payorg", org);
			payorg = org;
		}
		// If the bill's org is not a fund org either, pay org is cleared. The result is a fund-org
		// source value, the bill org when it is a fund org, or null.
		if (!ObjectUtils.isEmpty(payorg) && !payorg.getBoolean("fisbankroll")) {
			finApBill.set("payorg", null);
		}

		// relationpay关联付款
		finApBill.set("relationpay", this.bizPartnerIds.contains(finApBill.getLong("asstact.id")));

		// 付款条件日期
		Date termsDate = finApBill.getDate("termsdate");
		if (termsDate == null) {
			// 基准日期
			Date basicDate = ConditionServiceHelper.getBasicDate(finApBill);
			// A terms date already mapped from the source is kept; only an empty one gets the
			// basic date.
			finApBill.set("termsdate", basicDate);
		}

		// 关联往来实体和结算货币的联动，可能需要转换
		DynamicObject asstact = finApBill.getDynamicObject("asstact");
		// With no counterpart, the currency, invoice-type, tax-deduction and bank steps below are
		// all skipped.
		if (asstact == null) { // 往来实体为空，后面很多事情干不了了，直接返回
			return;
		}
		
		// The counterpart's entity type picks which preloaded map to read; any other type leaves
		// asstactValue null.
		String asstactType = asstact.getDataEntityType().getName();
		Object asstactPk = asstact.getPkValue();
		DynamicObject asstactValue = null;
		if ("bd_supplier".equals(asstactType)) {
			asstactValue = supplierMap.get(asstactPk);
		} else if ("bd_customer".equals(asstactType)) {
			asstactValue = customerMap.get(asstactPk);
		} else if ("bos_user".equals(asstactType)) {
			asstactValue = userMap.get(asstactPk);
		}
		// 结算货币：非供应商往来取应付币别
		if (!"bd_supplier".equals(asstactType)) {
			finApBill.set("paymentcurrency", finApBill.getDynamicObject("currency"));
		}
	
		// Only when payment currency is still empty is it taken from the counterpart record's own
		// payment currency.
		if (ObjectUtils.isEmpty(finApBill.get("paymentcurrency"))) {
			DynamicObject paymentCurrency = asstactValue.getDynamicObject("paymentcurrency");
			if (!ObjectUtils.isEmpty(paymentCurrency)) {
				finApBill.set("paymentcurrency", paymentCurrency);
			}
		}
		// 开票依据
		if ("bd_supplier".equals(asstactType)) {
			DynamicObject invoiceBizType = finApBill.getDynamicObject("invoicebiztype");
			// An invoice biz type mapped from the source wins; otherwise the supplier's matched
			// type is used, or else the default SP00002_S type.
			if (invoiceBizType == null) {
				Object invoiceBizTypeId = this.supplierIdToInvoiceTypeMap.get(asstactPk);
                if (invoiceBizTypeId == null) {
                    finApBill.set("invoicebiztype", specInvoiceTypeMap.get(InvoiceBizTypeEnum.SP00002_S.getValue()));
                } else {
                    finApBill.set("invoicebiztype", invoiceBizTypeId);
                }
			}
		}
		// 应付单是否税额抵扣
		String taxPayerType = finApBill.getString("org.taxpayertype");
		long invoiceBizType = finApBill.getLong("invoicebiztype.id");
		// With a taxpayer type: type "1" plus SP00004_S or SP00002_S gives tax deduction; any
		// other non-zero biz type gives none. Without one, only a non-zero type other than
		// SP00002_S forces false, and otherwise the mapped value stays as it is.
		if (StringUtils.isNotEmpty(taxPayerType)) {
			if (invoiceBizType != 0L) {
				if ("1".equals(taxPayerType) && (InvoiceBizTypeEnum.SP00004_S.getValue() == invoiceBizType
						|| InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizType)) {
					finApBill.set("istaxdeduction", true);
				} else {
					finApBill.set("istaxdeduction", false);
				}
			}
		} else {
			if (invoiceBizType != 0L && InvoiceBizTypeEnum.SP00002_S.getValue() != invoiceBizType) {
				finApBill.set("istaxdeduction", false);
			}
		}

		// 收款单银行账号, 供应商取默认银行账号,客户和员工取收款人默认银行账号
		if (ObjectUtils.isEmpty(finApBill.get("payeebanknum"))) {
			if (!ObjectUtils.isEmpty(asstactValue)) {
				String acctBank = null;
				DynamicObject bank = null;
				if (!"bos_user".equals(asstactType)) {
					if ("bd_supplier".equals(asstactType)
							&& !ObjectUtils.isEmpty(finApBill.getDynamicObject("receivingsupplierid"))) {
						// For a supplier with a separate receiving supplier, the bank rows come
						// from the receiving supplier instead.
						asstactValue = supplierMap.get(finApBill.get("receivingsupplierid.id"));
					}
					DynamicObjectCollection entryBanks = asstactValue.getDynamicObjectCollection("entry_bank");
					// A single bank row is taken as-is. With several rows the first default row is
					// used, or else the first row. Example: rows [A, B(default)] give A at i=0,
					// then B and stop; rows [A, B] with no default keep A.
					if (entryBanks.size() == 1) {
						asstact = entryBanks.get(0);
						acctBank = asstact.getString("bankaccount");
						bank = asstact.getDynamicObject("bank");
					} else {
						for (int i = 0; i < entryBanks.size(); i++) {
							asstact = entryBanks.get(i);
							if (asstact.getBoolean("isdefault_bank")) {
								acctBank = asstact.getString("bankaccount");
								bank = asstact.getDynamicObject("bank");
								break;
							}
							// 若无默认，则获取银行列表第一行的银行账号
							if (i == 0) {
								acctBank = asstact.getString("bankaccount");
								bank = asstact.getDynamicObject("bank");
							}
						}
					}
				} else {
					// A user counterpart takes the account and bank from the preloaded
					// default-first payee record.
					acctBank = asstactValue.getString("payeraccount");
					bank = asstactValue.getDynamicObject("payerbank");
				}
				// Both fields are written even when nothing was found, which leaves them null.
				finApBill.set("payeebanknum", acctBank);
				finApBill.set("bebank", bank);
			}
		}
		
		logger.info("BillToFinApConvertPlugin.setHeadValue end");
	}

	/**
	 * 设置明细行的值.
	 * @param finApBill
	 */
	private void setDetailEntryValue(DynamicObject finApBill) {
		logger.info("BillToFinApConvertPlugin.setDetailEntryValue start");

		long orgId = finApBill.getLong("org.id");
		// The map was filled in prepareData for every non-zero org id, and bills without an org
		// were already removed.
		boolean needTax = this.orgIsTaxMap.get(orgId).booleanValue();
		// 计算金额(含税),带上单据当前的价格、数量、税率、折扣方式、折扣率、调整金额信息等
		calculateDetailEntry(finApBill);

		// 计算增值税
		if (needTax) {
			logger.info("BillToFinApConvertPlugin.setDetailEntryValue needTax");
			// Sets line tax data; the second calculation is needed because the earlier amounts
			// were computed with the old tax rates.
			TaxCodeConvertHelper.setDetailEntryTax(finApBill);
			// 根据新的税率，重新计算金额
			calculateDetailEntry(finApBill);
		}

		// 农产品抵扣率
		farmDeductibleRate(finApBill);
		
		// In push-and-save mode several converted bills can carry the same id, so their lines are
		// collected under that id for header totals and plan splitting.
		if (isPushAndSave(finApBill)) {
			// 按单据ID累计分录，同一单据的多次转换合并缓存
			List<DynamicObject> detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
			if (detailEntries == null) {
				List<DynamicObject> finApDetailEntries = new ArrayList<>(8);
				finApDetailEntries.addAll(finApBill.getDynamicObjectCollection("detailentry"));
				detailEntriesCache.put(finApBill.getLong("id"), finApDetailEntries);
			} else {
				detailEntries.addAll(finApBill.getDynamicObjectCollection("detailentry"));
			}
		}
		
		logger.info("BillToFinApConvertPlugin.setDetailEntryValue end");
	}

	/**
	 * 设置单据头的金额相关的值, 根据分录的e_金额汇总到头部.
	 * @param finApBill
	 */
	private void setHeadAmtValue(DynamicObject finApBill) {
		logger.info("BillToFinApConvertPlugin.setHeadAmtValue start");
		BigDecimal priceTaxTotal = BigDecimal.ZERO;
		BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal amountBase = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal taxLocAmt = BigDecimal.ZERO;
		BigDecimal adjustamt = BigDecimal.ZERO;
		BigDecimal adjustamtlocal = BigDecimal.ZERO;

		List<DynamicObject> detailEntries;
		// In push-and-save mode the totals cover every cached line for this id, not just this
		// bill's own lines.
		if (isPushAndSave(finApBill)) {
			detailEntries = this.detailEntriesCache.get(finApBill.getLong("id"));
		} else {
			detailEntries = finApBill.getDynamicObjectCollection("detailentry");
		}
		
		for (DynamicObject detailEntry : detailEntries) {
			priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_pricetaxtotal"));
			priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_pricetaxtotalbase"));
			amount = amount.add(detailEntry.getBigDecimal("e_amount"));
			amountBase = amountBase.add(detailEntry.getBigDecimal("e_amountbase"));
			tax = tax.add(detailEntry.getBigDecimal("e_tax"));
			taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
			adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
			adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
		}

		// Header amounts are plain sums of the line amounts; an empty line list gives zeros.
		finApBill.set("pricetaxtotal", priceTaxTotal);
		finApBill.set("pricetaxtotalbase", priceTaxTotalBase);
		finApBill.set("amount", amount);
		finApBill.set("amountbase", amountBase);
		finApBill.set("tax", tax);
		finApBill.set("taxlocamt", taxLocAmt);
		// 未开票金额
		finApBill.set("uninvoicedamt", priceTaxTotal);
		// 未核销金额
		finApBill.set("unverifyamount", amount);
		// 未结算金额
		finApBill.set("unsettleamount", priceTaxTotal);
		// 未结算金额(本位币)
		finApBill.set("unsettleamountbase", priceTaxTotalBase);
		// 调整金额
		finApBill.set("adjustamount", adjustamt);
		finApBill.set("adjustlocalamt", adjustamtlocal);

		logger.info("BillToFinApConvertPlugin.setHeadAmtValue end");
	}

	/**
	 * 设置计划对象.
	 * @param finApBill
	 */
	private void setPlanEntryValue(DynamicObject finApBill) {
		logger.info("BillToFinApConvertPlugin.setPlanEntryValue start");

		// 匹配拆分方案
		DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finApBill, this.needMatchSplitSchemes);
		finApBill.set("splitscheme", matchSplitScheme);

		if (isPushAndSave(finApBill)) {
			// In push-and-save mode the plan must also account for lines already saved under this
			// bill id.
			calculatePlanEntryByPushAndSave(finApBill, matchSplitScheme);
		} else {
			ApPlanSplitAndBuilder.splitAndBuild(finApBill, matchSplitScheme);
		}
		
		// 取付款计划中到期日的最大值为单据头的到期日
		setHeadDueDate(finApBill);

		logger.info("BillToFinApConvertPlugin.setPlanEntryValue end");
	}
	
	private void calculatePlanEntryByPushAndSave(DynamicObject finApBill, DynamicObject matchSplitScheme) {
		// Loads only the split-dimension and plan fields of the saved bill with this id; if none
		// is stored, the normal split is used.
		DynamicObject[] dbFinApBills = BusinessDataServiceHelper.load("ap_finapbill",
				"e_splitdimensionid,planentity.id",
				new QFilter[] {new QFilter("id", "=", Long.valueOf(finApBill.getLong("id")))});
		if (dbFinApBills == null || dbFinApBills.length == 0) {
			ApPlanSplitAndBuilder.splitAndBuild(finApBill, matchSplitScheme);
			return;
		}
		
		DynamicObject dbFinApBill = dbFinApBills[0];
		
		List<DynamicObject> detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
		// The split runs over the cached lines. The returned map is keyed by line index, with the
		// saved bill's lines first and the current bill's lines after them.
		Map<Integer, Integer> detailEntryIndexToSplitDimensionId = ApPlanSplitAndBuilder.splitAndBuildByPushAndSave(
				finApBill, detailEntries, matchSplitScheme);
		
		DynamicObjectCollection dbDetailEntries = dbFinApBill.getDynamicObjectCollection("detailentry");
		DynamicObjectCollection curDetailEntries = finApBill.getDynamicObjectCollection("detailentry");
		
		int dbDetailEntrySize = dbDetailEntries.size();
		for (int i = 0; i < dbDetailEntrySize; i++) {
			DynamicObject dbDetailEntry = dbDetailEntries.get(i);
			// Saved line i takes the split dimension at index i.
			dbDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i));
		}
		
		int curDetailEntrySize = curDetailEntries.size();
		for (int i = 0; i < curDetailEntrySize; i++) {
			DynamicObject curDetailEntry = curDetailEntries.get(i);
			curDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i + dbDetailEntrySize));
		}
		
		DynamicObjectCollection dbPlanEntries = dbFinApBill.getDynamicObjectCollection("planentity");
		// The saved bill's plan rows are cleared and the bill is saved straight away, so the split
		// dimensions are stored before the new plan replaces the old one.
		dbPlanEntries.clear();
		
		SaveServiceHelper.save(new DynamicObject[] {dbFinApBill});
	}

	/**
	 * 设置头上的到期日字段, 取所有付款计划到期日最大值.
	 * @param finApBill
	 */
	private void setHeadDueDate(DynamicObject finApBill) {
		// Starts from any due date already on the header, so the result is the latest of that date
		// and every plan due date.
		Date planMaxDuedate = finApBill.getDate("duedate");
		DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
		for (DynamicObject planEntry : planEntries) {
			Date planEntryDueDate = planEntry.getDate("planduedate");
			// Example: header null and plan dates 1 Mar and 15 Mar give 15 Mar; null plan dates
			// are skipped once a value exists.
			if (planMaxDuedate == null) {
				planMaxDuedate = planEntryDueDate;
			} else if (planEntryDueDate != null) {
				// 取所有付款计划到期日最大值
				planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
			}
		}
		finApBill.set("duedate", planMaxDuedate);
	}

	/**
	 * 计算金额(含税),带上单据当前的价格、数量、税率、折扣方式、折扣率、调整金额信息等.
	 * @param finApBill
	 */
	private void calculateDetailEntry(DynamicObject finApBill) {
		// 付款属性表中是否金额付款
		boolean isbasedonamt = finApBill.getBoolean("payproperty.isbasedonamt");
		// 本位币
		DynamicObject baseCurreny = finApBill.getDynamicObject("basecurrency");
		// The base-currency precision rounds local amounts, and the bill currency precision rounds
		// settlement amounts.
		int basePrecision = baseCurreny.getInt("amtprecision");
		// 币别精度
		int precision = finApBill.getInt("currency.amtprecision");
		// 是否含税
		boolean includeTax = finApBill.getBoolean("isincludetax");
		// 含税总金额录入
		boolean isPriceTotal = finApBill.getBoolean("ispricetotal");
		// 汇率 结算汇率
		BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
		
		String quotation = finApBill.getString("quotation");
		// A zero exchange rate forces quotation "0". The local adjustment below then multiplies by
		// the rate instead of dividing, which avoids dividing by zero.
		if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			quotation = "0";
		}
		DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
		String srcMainTypeName = getSrcMainType().getExtendName();
		for (DynamicObject detailEntry : detailEntries) {
			boolean isPresent = detailEntry.getBoolean("ispresent");
			BigDecimal price = detailEntry.getBigDecimal("price");
			BigDecimal priceTax = detailEntry.getBigDecimal("pricetax");
			// 赠品行保留源单带出的金额，只补充数量相关的数据
			if ((isbasedonamt && isPresent) || (isPriceTotal && isPresent
					&& (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0))) {
				BigDecimal quantity = detailEntry.getBigDecimal("quantity");
				if (quantity == null) {
					quantity = BigDecimal.ZERO;
				}

				BigDecimal covertRate = detailEntry.getBigDecimal("e_unitconvertrate");
				boolean covertRateIsEmpty = (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0);
				DynamicObject material = detailEntry.getDynamicObject("material");
				DynamicObject measureUnit = detailEntry.getDynamicObject("measureunit");
				DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
				// 非收货类分录第一次转单据，需要填充相关计算数据
				if (!ObjectUtils.isEmpty(material)) {
					// A missing base unit is taken from the material, and a missing measure unit
					// defaults to the base unit. The conversion rate is looked up only when the
					// line has none.
					if (ObjectUtils.isEmpty(baseUnit)) {
						baseUnit = material.getDynamicObject("baseunit");
						detailEntry.set("e_baseunit", baseUnit);
					}
					if (measureUnit == null) {
						measureUnit = baseUnit;
					}
					if (covertRateIsEmpty) {
						covertRate = this.queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"),
								baseUnit.getLong("id"));
					}
				} else {
					// A line without a material uses a conversion rate of 1.
					if (covertRateIsEmpty) {
						covertRate = BigDecimal.ONE;
					}
				}

				// The rate is written back only when it was empty, so a rate mapped from the
				// source is kept.
				if (covertRateIsEmpty) {
					detailEntry.set("e_unitconvertrate", covertRate);
				}

				// 目标主数量（基本单位数量）
				BigDecimal eBaseunitQty = detailEntry.getBigDecimal("e_baseunitqty");
				if (eBaseunitQty == null || eBaseunitQty.compareTo(BigDecimal.ZERO) == 0) {
					// The base quantity is derived only when it is zero or null. Example: quantity
					// 10 with rate 12 gives 120, subject to the base unit's handling in
					// getBaseunitqty.
					detailEntry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
				}
				// Unverified quantity always restarts at the full line quantity.
				detailEntry.set("unverifyquantity", quantity);
				BigDecimal eUnverifyBaseQty = detailEntry.getBigDecimal("e_unverifybaseqty");
				if (eUnverifyBaseQty == null || eUnverifyBaseQty.compareTo(BigDecimal.ZERO) == 0) {
					detailEntry.set("e_unverifybaseqty", InitConvertHelper.getBaseunitqty(detailEntry.getBigDecimal("unverifyquantity"),
							covertRate, baseUnit));
				}
				continue;
			} 

			// 分录的数量
			BigDecimal qty = detailEntry.getBigDecimal("quantity");
			BigDecimal taxRate = detailEntry.getBigDecimal("taxrate");
			String discountMode = detailEntry.getString("discountmode");
			BigDecimal discountRate = detailEntry.getBigDecimal("discountrate");
			BigDecimal eAdjustamount = detailEntry.getBigDecimal("e_adjustamount");

			IPriceCalculate calculator = null; 
			// For amount-based payment converted from ap_busbill, the line's existing totals drive
			// the calculation instead of unit prices.
			if (isbasedonamt && "ap_busbill".equals(srcMainTypeName)) {
				// 单价折扣转换为折扣率
				if (("PERUNIT".equals(discountMode))) {
					// A per-unit discount is turned into a percentage only when the tax-inclusive
					// price is non-zero, since that price is the divisor.
					if(BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("pricetax"))!=0) {
						discountMode ="PERCENT";
						detailEntry.set("discountmode", discountMode);
						if (includeTax) {
							// Example: discount 5 on a tax-inclusive price of 50 gives 5*100/50 =
							// 10.0000 percent, at 4 decimals with half-up rounding.
							discountRate = discountRate.multiply(new BigDecimal(100)).divide(detailEntry.getBigDecimal("pricetax"), 4, RoundingMode.HALF_UP);
						} else {
							discountRate = detailEntry.getBigDecimal("discountamount").multiply(new BigDecimal(100)).divide(detailEntry.getBigDecimal("pricetax"), 4, RoundingMode.HALF_UP);
						}
						// A negative result is made positive, so the stored percentage is never
						// negative.
						if(BigDecimal.ZERO.compareTo(discountRate) >0) {
							discountRate = discountRate.negate();
						}
						detailEntry.set("discountrate", discountRate);
						}
					} 
				if (includeTax) {
					if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
						// A TOTAL discount becomes rate times quantity. Example: 2 per unit times
						// 10 gives 20.00 at a precision of 2.
						detailEntry.set("discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
					}
					BigDecimal discountAmt = detailEntry.getBigDecimal("discountamount");
					BigDecimal ePriceTaxTotal = detailEntry.getBigDecimal("e_pricetaxtotal");
					calculator = new PriceTaxTotalCalculator(qty, ePriceTaxTotal, taxRate, discountMode, discountRate, precision, eAdjustamount, includeTax, discountAmt);
				} else {
					if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
						// When prices exclude tax, the discount amount is grossed up by the tax
						// rate. Example: 2 times 10 times 1.13 gives 22.60 at 13 percent.
						detailEntry.set("discountamount",
								discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))).setScale(precision, RoundingMode.HALF_UP));
					}
					BigDecimal discountAmt = detailEntry.getBigDecimal("discountamount");
					// 不含税时直接取不含税金额
					BigDecimal eAmount = detailEntry.getBigDecimal("e_amount");
					calculator = new PriceTotalCalculator(qty, eAmount, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
				}	
			}  else {
					if (includeTax) {
						if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
							detailEntry.set("discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
						}
						BigDecimal discountAmt = detailEntry.getBigDecimal("discountamount");
						// When the tax-inclusive total was entered, that total is the input;
						// otherwise the tax-inclusive unit price is.
						if (isPriceTotal) {
							// 由于含税总金额录入, 所以直接取含税总金额
							BigDecimal ePriceTaxTotal = detailEntry.getBigDecimal("e_pricetaxtotal");
							calculator = new PriceTaxTotalCalculator(qty, ePriceTaxTotal, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
						} else {
							BigDecimal taxUnitPrice = detailEntry.getBigDecimal("pricetax");
							calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
						}
					} else {
						if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
							detailEntry.set("discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))).setScale(precision, RoundingMode.HALF_UP));
						}
						BigDecimal discountAmt = detailEntry.getBigDecimal("discountamount");
						// When prices exclude tax, the net total is the input if a total was
						// entered, otherwise the net unit price.
						if (isPriceTotal) {
							// 由于含税总金额录入, 所以直接取不含税总金额
							BigDecimal entryAmount = detailEntry.getBigDecimal("e_amount");
							calculator = new PriceTotalCalculator(qty, entryAmount, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
						} else {
							BigDecimal unitPrice = detailEntry.getBigDecimal("price");
							calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
						}
					}
				}

			// Wraps the chosen settlement calculator and converts its results into base currency
			// using the exchange rate, quotation and base precision.
			PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, basePrecision, quotation);
			localCalculator.calculate();
			BigDecimal eAmountBase = localCalculator.getAmountlocal();// e_金额(本位币)
			BigDecimal ePriceTaxTotalBase = localCalculator.getPricetaxtotallocal();// e_含税总金额（本位币）

			// 设置所有金额字段值
			BigDecimal eAmount = localCalculator.getAmount();// e_不含税金额(结算)
			BigDecimal eTax = localCalculator.getTax();// e_税额(结算)
			BigDecimal eTaxLoc = localCalculator.getTaxlocal();// e_税额(本位币)
			BigDecimal ePriceTaxTotal = localCalculator.getPricetaxtotal();// e_含税总金额（结算）
			detailEntry.set("price", localCalculator.getUnitprice());
			detailEntry.set("pricetax", localCalculator.getTaxunitprice());
			detailEntry.set("actprice", localCalculator.getActunitprice());
			detailEntry.set("actpricetax", localCalculator.getActtaxunitprice());
			detailEntry.set("discountamount", localCalculator.getDiscountamount());
			detailEntry.set("discountlocalamt", localCalculator.getDiscountamountlocal());
			detailEntry.set("e_amount", eAmount);
			detailEntry.set("e_amountbase", eAmountBase);
			detailEntry.set("e_tax", eTax);
			detailEntry.set("e_taxlocalamt", eTaxLoc);
			detailEntry.set("e_pricetaxtotal", ePriceTaxTotal);
			// Open amounts (unlocked, unsettled, uninvoiced) all start at the tax-inclusive total,
			// and unverified starts at the net amount.
			detailEntry.set("unlockamt", localCalculator.getPricetaxtotal());
			detailEntry.set("unsettleamt", localCalculator.getPricetaxtotal());
			detailEntry.set("e_uninvoicedamt", localCalculator.getPricetaxtotal());
			detailEntry.set("e_unverifyamount", eAmount);
			detailEntry.set("e_pricetaxtotalbase", ePriceTaxTotalBase);
			detailEntry.set("unsettleamtbase", ePriceTaxTotalBase);
			detailEntry.set("e_adjustamount", localCalculator.getAdjustamt());
			BigDecimal eAdjustamt = localCalculator.getAdjustamt();
			// With quotation "1" the local adjustment is the amount divided by the rate, otherwise
			// multiplied by it. Example: 100 at a rate of 2 gives 50.00 or 200.00 respectively.
			detailEntry.set("e_adjustlocalamt", "1".equals(quotation)
					? eAdjustamt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP)
					: eAdjustamt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP));
			// 非赠品行：填充基本单位、换算率、基本单位数量及未核销数量
					// 获取数量
					BigDecimal quantity = detailEntry.getBigDecimal("quantity");
					if (quantity == null) {
						quantity = BigDecimal.ZERO;
				
					}
					// 获取换算率
					BigDecimal covertRate = detailEntry.getBigDecimal("e_unitconvertrate");
					// A conversion rate of zero is treated as missing, like null.
					boolean covertRateIsEmpty = (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0);
		
					// 获取物料信息
					DynamicObject material = detailEntry.getDynamicObject("material");
					DynamicObject measureUnit = detailEntry.getDynamicObject("measureunit");
					DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
		
					// 非收货类分录第一次转单据，需要填充相关计算数据
					if (!ObjectUtils.isEmpty(material)) {
						if (ObjectUtils.isEmpty(baseUnit)) {
							baseUnit = material.getDynamicObject("baseunit");
							detailEntry.set("e_baseunit", baseUnit);
						}
						if (measureUnit == null) {
							measureUnit = baseUnit;
						}
						if (covertRateIsEmpty) {
							covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"),
									baseUnit.getLong("id"));
						}
					} else {
						if (covertRateIsEmpty) {
							covertRate = BigDecimal.ONE;
						}
					} 
					if (covertRateIsEmpty) {
						detailEntry.set("e_unitconvertrate", covertRate);
					}
					// 目标主数量（基本单位数量）
					BigDecimal eBaseunitQty = detailEntry.getBigDecimal("e_baseunitqty");
					if (eBaseunitQty == null || eBaseunitQty.compareTo(BigDecimal.ZERO) == 0) {
						detailEntry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
					}
					detailEntry.set("unverifyquantity", quantity);
					
					BigDecimal eUnverifyBaseQty = detailEntry.getBigDecimal("e_unverifybaseqty");
					if (eUnverifyBaseQty == null || eUnverifyBaseQty.compareTo(BigDecimal.ZERO) == 0) {
						detailEntry.set("e_unverifybaseqty", InitConvertHelper.getBaseunitqty(detailEntry.getBigDecimal("unverifyquantity"),
								covertRate, baseUnit));
					}
		} 
	}

	/**
	 * 农产品抵扣率.
	 * @param finApBill
	 */
	private void farmDeductibleRate(DynamicObject finApBill) {
		DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
		for (DynamicObject detailEntry : detailEntries) {
			BigDecimal deductibleRate = detailEntry.getBigDecimal("deductiblerate");
			// A non-zero deductible rate already on the line is kept.
			if (deductibleRate != null && deductibleRate.compareTo(BigDecimal.ZERO) != 0) {
				continue;
			}
			long materialId = detailEntry.getLong("material.id");
			if (materialId != 0L) {
				deductibleRate = this.farmRateMap.get(Long.valueOf(materialId));
			}
			// A farm-product material's loaded rate is used. Otherwise, or when that rate is null,
			// the line's tax rate becomes the deductible rate.
			if (deductibleRate != null) {
				detailEntry.set("deductiblerate", deductibleRate);
			} else {
				detailEntry.set("deductiblerate", detailEntry.getBigDecimal("taxrate"));
			}
		}
	}
	
	private boolean isPushAndSave(DynamicObject finApBill) {
		// Push-and-save mode is decided from the current conversion rule together with the bill.
		return BOTPHelper.isPushAndSave(getRule(), finApBill);
	}


	}
