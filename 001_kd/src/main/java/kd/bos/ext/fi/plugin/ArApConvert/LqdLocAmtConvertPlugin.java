/*
 * Restricts which receipt or payment bills may be pushed into liquidation bills, then fills in
 * each converted bill's local-currency amounts and header totals. beforeBuildRowCondition adds
 * status and partial-payment or partial-receivable filters chosen by the source entity's extend
 * name. afterConvert groups the target bills by org and reads a per-org clearing-range parameter.
 * It converts each row's unsettled amount with the bill's exchange rate, checks the totals per
 * source bill against that range, and finally sums the rows into header fields. initVariable must
 * run first, because isAp and afterConvert read targetEntityNumber.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class LqdLocAmtConvertPlugin extends AbstractConvertPlugIn {
	
	private static final Log logger = LogFactory.getLog(LqdLocAmtConvertPlugin.class);
	/**
	 * 	目标单实体编码
	 */
	private String targetEntityNumber;
	
	/**
	 * Keyed by target bill id. For bills where BOTPHelper.isPushAndSave is true, each afterConvert
	 * call appends that bill's rows here, so the range check and header totals use every row
	 * gathered under that id in this instance, not only the current batch.
	 */
	private final Map<Long,List<DynamicObject>> entriesCache = new HashMap<Long, List<DynamicObject>> (1);
	
	@Override
	public void initVariable(InitVariableEventArgs e) {
		// isAp tests this name for "ap_", so it must be set before afterConvert runs.
		targetEntityNumber = getTgtMainType().getName();
	}
	
	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e){
		BillEntityType srcMainType = getSrcMainType();
		String srcMainTypeName = srcMainType.getExtendName();
		// Receipt bills need status 'D' and a receiving type marked as partial receivable. A
		// non-empty "orgId" variable from the conversion option also limits rows to that entry
		// settle org. The expression string and the QFilter carry the same conditions.
		if("cas_recbill".equals(srcMainTypeName)){
			Map variablesMap = this.getOption().getVariables();
			String orgId = (String)variablesMap.get("orgId");
			if(!ObjectUtils.isEmpty(orgId)){
				e.setCustFilterExpression("billstatus ='D' and entry.e_settleorg = "+orgId+" and entry.e_receivingtype.ispartreceivable = true");
				QFilter cusFilter = new QFilter("entry.e_settleorg", "=", orgId);
				cusFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", true));
				cusFilter.and(new QFilter("billstatus", "=","D"));
				e.getCustQFilters().add(cusFilter);
			}else{
				e.setCustFilterExpression("billstatus ='D' and entry.e_receivingtype.ispartreceivable = true");
				QFilter cusFilter = new QFilter("billstatus", "=","D");
				cusFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", true));
				e.getCustQFilters().add(cusFilter);
			}
		}
		// Payment bills accept statuses D, F or I, and their org condition uses entry.settleorg
		// rather than e_settleorg.
		if("cas_paybill".equals(srcMainTypeName)){
			Map variablesMap = this.getOption().getVariables();
			String orgId = (String)variablesMap.get("orgId");
			if(!ObjectUtils.isEmpty(orgId)){
				e.setCustFilterExpression("billstatus in ('D','F','I') and entry.settleorg = "+orgId+" and entry.e_paymenttype.ispartpayment = true");
				QFilter cusFilter = new QFilter("entry.settleorg", "=", orgId);
				cusFilter.and(new QFilter("billstatus", "in",new String[] {"D","F","I"}));
				cusFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", true));
				e.getCustQFilters().add(cusFilter);
			}else{
				e.setCustFilterExpression("billstatus in ('D','F','I') and entry.e_paymenttype.ispartpayment = true");
				QFilter cusFilter = new QFilter("billstatus", "in",new String[] {"D","F","I"});
				cusFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", true));
				e.getCustQFilters().add(cusFilter);
			}
		}
		// Receivable and payable source bills need status 'C' and ignore the orgId variable.
		if("ar_receivedbill".equals(srcMainTypeName)){
			e.setCustFilterExpression("billstatus ='C' and rectype.ispartreceivable = true");
			QFilter cusFilter = new QFilter("billstatus", "=","C");
			cusFilter.and(new QFilter("rectype.ispartreceivable", "=", true));
			e.getCustQFilters().add(cusFilter);
		}
		if("ap_paidbill".equals(srcMainTypeName)){
			e.setCustFilterExpression("billstatus ='C' and paymenttype.ispartpayment = true");
			QFilter cusFilter = new QFilter("billstatus", "=","C");
			cusFilter.and(new QFilter("paymenttype.ispartpayment", "=", true));
			e.getCustQFilters().add(cusFilter);
		}
	}
	
	/**
	 * 	转换后计算结算本币金额
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		BillEntityType srcMainType = getSrcMainType();
		String srcMainTypeName = srcMainType.getExtendName();
		// 目标数据
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Collects the converted bills of the target entity; every later step works on this list.
		ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(targetEntityNumber);
		List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
		for (ExtendedDataEntity extendEntity: extendEntites) {
			entities.add(extendEntity.getDataEntity());
		}
		Map<Long, List<DynamicObject>> billByOrgId = new HashMap<>(4);
		for (DynamicObject bill: entities) {
			// An org id of 0 only keeps the bill out of the parameter lookup. The loop below still
			// visits it and throws if its org object is empty.
			Long orgId = bill.getLong("org.id");
			if (orgId == 0L) {
				continue;
			}
			List<DynamicObject> bills = billByOrgId.computeIfAbsent(orgId, key ->{ return new ArrayList<>(64);});
			bills.add(bill);
		}
		//清理金额范围
		Map<Long, Object> clearAmtRangeOrgMap = getclearAmtRangeOrgMap(srcMainTypeName, new ArrayList<Long>(billByOrgId.keySet()));
		// Reuses isAp, so the target name decides between the AP and AR init entity.
		String initEntityNumber = isAp() ? "ap_init" : "ar_init";
		new InitConvertHelper(initEntityNumber, getRule(), billByOrgId);
		for (DynamicObject liquidationBill: entities) {
			//结算组织，有结算组织才生成
			DynamicObject org = liquidationBill.getDynamicObject("org");
			if(ObjectUtils.isEmpty(org)){
				String message = ResManager.loadKDString("该结算组织没有生成清理单的权限。", "LqdLocAmtConvertPlugin_0","bos-ext-fi", new Object[0]);
				ErrorCode ORG_NOTHAVE_LIQUIDATEPERMISSION = new ErrorCode("ORG_NOTHAVE_LIQUIDATEPERMISSION", message);
				throw new KDBizException(ORG_NOTHAVE_LIQUIDATEPERMISSION);
			}
			DynamicObject bascur = liquidationBill.getDynamicObject("basecurrency");
			int baseprecision = bascur.getInt("amtprecision");
			//本位币汇率
			BigDecimal exchangeRate = liquidationBill.getBigDecimal("exchangerate");
			String quotation = liquidationBill.getString("quotation");
			// With quotation "1" the amount is divided by the rate, so a zero rate would divide by
			// zero. Switching to "0" multiplies instead and yields zero local amounts, for example
			// unsettleamt 100 at rate 0 gives 0.00.
			if (exchangeRate.compareTo(BigDecimal.ZERO)==0 && "1".equals(quotation)) {
				quotation = "0";
			}
			DynamicObjectCollection entry = liquidationBill.getDynamicObjectCollection("entryentity");
			for(DynamicObject row:entry) {
				//物料
				DynamicObject material = row.getDynamicObject("material");
				//费用项目
				DynamicObject expenseitem = row.getDynamicObject("expenseitem");
				// A material takes priority over an expense item. Rows with neither keep their
				// existing itemtype and item.
				if(material!=null) {
					row.set("itemtype", "bd_material");
					row.set("item", material);
				}else if(expenseitem!=null) {
					row.set("itemtype", "er_expenseitemedit");
					row.set("item", expenseitem);
				}
				BigDecimal unsettleamt = row.getBigDecimal("unsettleamt");
				BigDecimal e_lqdlocalamt = BigDecimal.ZERO;
				// Example with precision 2 and rate 7.2 on an unsettled amount of 100: quotation
				// "1" gives 100 / 7.2 = 13.888…, rounded HALF_UP to 13.89. Any other quotation
				// gives 100 × 7.2 = 720.00.
				if("1".equals(quotation)) {
					e_lqdlocalamt=unsettleamt.divide(exchangeRate,baseprecision,RoundingMode.HALF_UP);
				}else {
					e_lqdlocalamt=unsettleamt.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP);
				}
				row.set("e_lqdlocalamt", e_lqdlocalamt);
			}
			// Rows are cached only after their local amounts are set, so the cached rows already
			// carry e_lqdlocalamt for setHeadAmtValue.
			if(BOTPHelper.isPushAndSave(getRule(), liquidationBill)) {
				List<DynamicObject> entries = entriesCache.get(liquidationBill.getLong("id"));
				if(entries==null) {
					List<DynamicObject> liquidateEntries=new ArrayList<>(8);
					liquidateEntries.addAll(liquidationBill.getDynamicObjectCollection("entryentity"));
					entriesCache.put(liquidationBill.getLong("id"), liquidateEntries);
				}else {
					entries.addAll(liquidationBill.getDynamicObjectCollection("entryentity"));
				}
			}
			
			// The range check runs per bill, inside the same loop, once that bill's rows are
			// cached.
			if(clearAmtRangeOrgMap.size()>0) {
				checkClearAmtRange(clearAmtRangeOrgMap,liquidationBill,org);
			}
		}
		for (DynamicObject liquidationBill: entities) {
			setHeadAmtValue(liquidationBill);
		}
	}
	
	/**
	 * 检查清理范围
	 * @param clearRangeAmtOrgMap 清理范围金额
	 * @param liquidationBill 清理单
	 * @param org 组织
	 */
	private void checkClearAmtRange(Map<Long, Object> clearRangeAmtOrgMap, DynamicObject liquidationBill,DynamicObject org) {
		// Totals unsettleamt per source bill number and compares each total with the org's range,
		// throwing on the first total above it. Example: two rows from one source bill with 60 and
		// 50 give 110; against a range of 100 this throws and names that bill number.
		Map<String, BigDecimal> clearAmtTotalBySrcBillNo = new HashMap<>(8);
		Long orgId = org.getLong("id");
		List<DynamicObject> entries;
		// For push-and-save bills the check uses the accumulated rows in entriesCache, so rows
		// from earlier calls with the same id count toward the total.
		if(BOTPHelper.isPushAndSave(getRule(), liquidationBill)) {
			entries = entriesCache.get(liquidationBill.getLong("id"));
		}else {
			entries = liquidationBill.getDynamicObjectCollection("entryentity");
		}
		for(DynamicObject entry:entries) {
			String sourceBillNo = entry.getString("sourcebillno");
			BigDecimal clearAmtTotal = clearAmtTotalBySrcBillNo.get(sourceBillNo);
			// The first row of a source bill starts its total. Later rows add to it.
			if (ObjectUtils.isEmpty(clearAmtTotal)) {
				clearAmtTotalBySrcBillNo.put(sourceBillNo, entry.getBigDecimal("unsettleamt"));
				continue;
			}
			clearAmtTotalBySrcBillNo.put(sourceBillNo, clearAmtTotal.add(entry.getBigDecimal("unsettleamt")));
		}
		for (Map.Entry<String, BigDecimal> entry:clearAmtTotalBySrcBillNo.entrySet()) {
			String srcBillNo = entry.getKey();
			BigDecimal clearAmtTotal = entry.getValue();
			BigDecimal clearAmtRange = (BigDecimal) clearRangeAmtOrgMap.get(orgId);
			if(clearAmtTotal.compareTo(clearAmtRange)>0) {
				BillEntityType srcMainType = getSrcMainType();
				String displayName = srcMainType.getDisplayName().getLocaleValue();
				// The message points the user to the payable or receivable clearing-range
				// parameter, depending on the target.
				if(isAp())
					throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s清理失败：未结算金额超过清理范围，如需继续清理，请修改系统参数-应付-付款清理范围。", "LqdLocAmtConvertPlugin_1", "bos-ext-fi", new Object[0]),displayName,srcBillNo));
				throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s清理失败：未结算金额超过清理范围，如需继续清理，请修改系统参数-应收-收款清理范围。", "LqdLocAmtConvertPlugin_2", "bos-ext-fi", new Object[0]),displayName,srcBillNo));
			}
		}
	}
	
	/**
	 * True whenever the target entity name contains "ap_" anywhere, not only as a prefix.
	 */
	public boolean isAp() {
		if(targetEntityNumber.contains("ap_")) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 获得清理范围
	 * @param srcMainTypeName 源单类型
	 * @param orgIds  组织ID
	 */
	private Map<Long, Object> getclearAmtRangeOrgMap(String srcMainTypeName,List<Long> orgIds){
		Map<Long, Object> clearAmtRangeOrgMap = new HashMap<>(1);
		// The two source-type groups never overlap, so at most one parameter, ap_036 or ar_033, is
		// fetched for all orgs in a single batch call.
		if("cas_paybill".equals(srcMainTypeName) ||"ap_paidbill".equals(srcMainTypeName)){
			clearAmtRangeOrgMap= SystemParameterHelper.batchGetAppParameter(false,orgIds,"ap_036"); 
		}
		if("cas_recbill".equals(srcMainTypeName) || "ar_receivedbill".equals(srcMainTypeName)){
			clearAmtRangeOrgMap= SystemParameterHelper.batchGetAppParameter(true,orgIds,"ar_033");
		}
		return clearAmtRangeOrgMap;
	}
	
	/**
	 * 	设置合计金额值
	 * @param liquidationBill   清理单对象
	 */
	private void setHeadAmtValue(DynamicObject liquidationBill) {
		// Called only after every bill's rows are converted, so e_lqdlocalamt is present on each
		// row summed here.
		logger.info("LqdLocAmtConvertPlugin.setHeadAmtValue start");
		BigDecimal liquidationAmt = BigDecimal.ZERO;
		BigDecimal liquidationlLocalAmt = BigDecimal.ZERO;
		List<DynamicObject> entries;
		// Chooses its rows the same way as checkClearAmtRange, so the header totals cover exactly
		// the rows that were checked.
		if (BOTPHelper.isPushAndSave(getRule(),liquidationBill)) {
			entries = entriesCache.get(liquidationBill.getLong("id"));
		} else {
			entries = liquidationBill.getDynamicObjectCollection("entryentity");
		}
		for (DynamicObject entry : entries) {
			liquidationAmt = liquidationAmt.add(entry.getBigDecimal("unsettleamt"));
			liquidationlLocalAmt = liquidationlLocalAmt.add(entry.getBigDecimal("e_lqdlocalamt"));
		}
		// Header liquidationamt is the raw sum of unsettleamt. liquidationlocalamt is the sum of
		// the already-rounded row local amounts, not a fresh conversion of the header total.
		liquidationBill.set("liquidationamt", liquidationAmt);
		liquidationBill.set("liquidationlocalamt", liquidationlLocalAmt);
		logger.info("LqdLocAmtConvertPlugin.setHeadAmtValue end");
	}
}
