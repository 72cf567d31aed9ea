/*
 * Fills in converted financial payable bills after the conversion step has built them. For each
 * bill that has an org, it validates the exchange rate and recomputes every detail row's amounts
 * through the price calculators. It then writes the row totals into the bill header and adds
 * payment plan rows when the bill has none. Last, it fills the counterparty from a source purchase
 * order when needed, then the payee bank account and payment currency from the supplier. Header
 * totals must be set before updateFin runs, because its rounding adjustment reads pricetaxtotal
 * and pricetaxtotalbase back from the bill.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Conversion plugin whose afterConvert hook rewrites each target payable bill in place; updateFin
 * and calculatePlanRow are private helpers called from that hook.
 */
@Deprecated
public class FinApDisposeDuePlanPlugin extends AbstractConvertPlugIn{

	/**
	 * Runs once per conversion batch and changes the target data entities directly; it returns
	 * nothing and raises no event of its own.
	 */
	@Override
	public void afterConvert(final AfterConvertEventArgs e) {
		
		//实体类型
		final BillEntityType srcMainType = this.getSrcMainType();
		//实体关键字
		String srcMainTypeName = srcMainType.getExtendName();
		
		//目标单据：财务应付单
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();		
		// Only target entities under the key ap_finapbill are handled; other target entity sets in
		// the batch are left as they are.
		ExtendedDataEntity[] finApbills = entitySet.FindByEntityKey("ap_finapbill");
		
		for (ExtendedDataEntity finApExdbill : finApbills) {
			 DynamicObject finAPBill = finApExdbill.getDataEntity();
			 DynamicObject org = finAPBill.getDynamicObject("org");
			
			 DynamicObject payorg = finAPBill.getDynamicObject("payorg");
			 // A payment org not flagged fisbankroll is cleared, and this happens even on bills
			 // that the org check below then skips.
			 if (!ObjectUtils.isEmpty(payorg) && !payorg.getBoolean("fisbankroll")) {
				 finAPBill.set("payorg", null); 
			 }	
		
			// Bills without an org get no further processing: no amounts, no plan rows and no
			// payee data.
			if (ObjectUtils.isEmpty(org)) {
				continue;
			}           
			
			//校验汇率
			InitConvertHelper.checkExRate(getRule(), finAPBill);
			
			// The instance is not kept, so only what its constructor does to the bill has any
			// effect here.
			new InitConvertHelper(org, "ap_init", finAPBill, srcMainTypeName);
			//本位币精度
			DynamicObject bascur = finAPBill.getDynamicObject("basecurrency");
			// Base currency precision drives rounding of local amounts, while the transaction
			// currency precision read through the dotted path drives rounding of original amounts.
			int baseprecision = bascur.getInt("amtprecision");
			int precision = finAPBill.getInt("currency.amtprecision");
			
			//默认到期日期
			if (StringUtils.isEmpty(finAPBill.getString("duedate"))) {
				// Defaults the due date to the current time, but updateFin later replaces it with
				// the latest plan due date when it builds plan rows.
				finAPBill.set("duedate", new Date());
			}
			//获取明细实体集合
			DynamicObjectCollection entries = finAPBill.getDynamicObjectCollection("detailentry");
			boolean includeTax = finAPBill.getBoolean("isincludetax");
			BigDecimal exchangeRate = finAPBill.getBigDecimal("exchangerate");
			//本次应付总金额（原币）
		 	BigDecimal payableAmount= BigDecimal.ZERO;
		 	//本次应付金额（本位币）
		 	BigDecimal amountbase=BigDecimal.ZERO;
		 	//本次应付总金额（本位币）
		 	BigDecimal pricetaxtotalbase=BigDecimal.ZERO;
		 	//本次应付金额（原币）
		 	BigDecimal amount=BigDecimal.ZERO;
		 	//本次应付税额
		 	BigDecimal tax=BigDecimal.ZERO;
		 	//未核销应付金额
		 	BigDecimal unVerifyAmount=BigDecimal.ZERO;	
		 	//未结算应付金额
		 	BigDecimal unSettleAmount=BigDecimal.ZERO;
		 	//明细金额汇总
			for (DynamicObject entry : entries) {
				// Both calculators are made fresh for each row, so no rounding state carries over
				// from one row to the next.
				PriceLocalCalculator localCalculator = null;
				IPriceCalculate calculator = null;
				// 数量
				BigDecimal qty = entry.getBigDecimal("quantity");
				// 税率
				BigDecimal taxRate = entry.getBigDecimal("taxrate");
				// 折扣方式
				String discountMode = entry.getString("discountmode");
				// 折扣率
				BigDecimal discountRate = entry.getBigDecimal("discountrate");
				// The isincludetax flag decides which price is the input: the tax-inclusive
				// pricetax, or the net price. The calculator derives the other price, the tax and
				// the discount from it.
				if (includeTax) {
					// 含税价的情况
					// 含税价
					BigDecimal taxUnitPrice = entry.getBigDecimal("pricetax");
					calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
				} else {
					// 无税价的情况
					// 无税净单价
					BigDecimal unitPrice = entry.getBigDecimal("price");
					calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
				}
				
				// 按汇率折算本位币
				localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision);
				// 计算
				localCalculator.calculate();
				// 金额 本位币 
				BigDecimal e_amountbase = localCalculator.getAmountlocal();
				// 价税合计 本位币
				BigDecimal e_pricetaxtotalbase = localCalculator.getPricetaxtotallocal(); 
				// 价税合计   
				BigDecimal e_pricetaxtotal = localCalculator.getPricetaxtotal(); 
				//原币金额
				BigDecimal e_amount = localCalculator.getAmount(); 
				//原币税额
				BigDecimal e_tax = localCalculator.getTax(); 
				//本次应付金额（本位币）汇总
				amountbase=amountbase.add(e_amountbase);		
				//本次应付总金额（本位币）汇总
				pricetaxtotalbase=pricetaxtotalbase.add(e_pricetaxtotalbase);
				// 本次应付总金额（原币）汇总
				payableAmount = payableAmount.add(e_pricetaxtotal);
				//本次应付金额（原币）汇总
				amount=amount.add(e_amount);
				//本次应付税额汇总
				tax=tax.add(e_tax);
				//未核销应付金额汇总
				unVerifyAmount=unVerifyAmount.add(e_amount);
				//未结算应付金额汇总
				unSettleAmount=unSettleAmount.add(e_pricetaxtotal);
				//实际单价（原币）
				entry.set("actprice", localCalculator.getActunitprice());
				//实际含税单价（原币）
				entry.set("actpricetax", localCalculator.getActtaxunitprice());
				//折扣金额（原币）
				entry.set("discountamount",localCalculator.getDiscountamount());
				//折扣金额（本位币）
				entry.set("discountlocalamt", localCalculator.getDiscountamountlocal());
				//金额（原币）
				entry.set("e_amount", e_amount);
				//金额（本位币）
				entry.set("e_amountbase", e_amountbase);
				//税额（原币）
				entry.set("e_tax", e_tax);
				//价税合计（原币）
				entry.set("e_pricetaxtotal", e_pricetaxtotal);
				//未锁定应付金额（原币）
				entry.set("unlockamt", localCalculator.getPricetaxtotal());
				//未结算应付金额（原币）
				entry.set("unsettleamt", localCalculator.getPricetaxtotal());
				//未开票应付金额（原币）
				entry.set("e_uninvoicedamt", localCalculator.getPricetaxtotal());
				//未核销应付金额（原币）
				entry.set("e_unverifyamount", e_amount);	 
			

				//价税合计（本位币）
				entry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
				//未结算应付金额（本位币）
				entry.set("unsettleamtbase", e_pricetaxtotalbase);			
				//数量
				BigDecimal quantity = entry.getBigDecimal("quantity");
				// A missing quantity counts as zero, both for the base unit quantity and for the
				// unverified quantity set below.
				if (quantity == null) {
					quantity = BigDecimal.ZERO;
				}
				//折算率
				BigDecimal covertRate = entry.getBigDecimal("e_unitconvertrate");
				//物料
				DynamicObject material = entry.getDynamicObject("material");
				//计价单位
				DynamicObject measureUnit = entry.getDynamicObject("measureunit");
				//基本单位
				DynamicObject baseUnit=null;

				//有物料时取物料的单位换算率，否则为1
				if (!ObjectUtils.isEmpty(material)) {
					//基本单位
					baseUnit = material.getDynamicObject("baseunit");
					entry.set("e_baseunit", baseUnit);
					// With no pricing unit, the base unit stands in, so the rate lookup compares
					// the base unit with itself.
					if (measureUnit == null) {
						measureUnit = baseUnit;
					}
					covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
					// A failed rate lookup falls back to 1, so the base quantity then equals the
					// quantity.
					covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
					
				} else {
					covertRate= BigDecimal.ONE;
				}
				//换算率
				BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitconvertrate");
				// An existing non-zero rate on the entry, for example one carried from the source
				// bill, is kept; only null or zero is overwritten.
				if(e_unitcoefficient==null || e_unitcoefficient.compareTo(BigDecimal.ZERO)==0) {
			        entry.set("e_unitconvertrate", covertRate);
				}
				
				//基本单位数量
				BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
				// The same rule applies to base quantity: it is derived only when absent or zero,
				// using the rate computed above and not the stored one.
				if(e_baseunitqty==null || e_baseunitqty.compareTo(BigDecimal.ZERO)==0) {
					entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
				}
				//未核销数量
			    entry.set("unverifyquantity", quantity );
			}

			//本次应付总金额（原币）			
			finAPBill.set("pricetaxtotal", payableAmount);
			//未开票应付金额（原币）
			finAPBill.set("uninvoicedamt", payableAmount);
			//本次应付总金额（本位币）
			finAPBill.set("pricetaxtotalbase", pricetaxtotalbase);
			//本次应付金额（原币）
			finAPBill.set("amount", amount);
			//本次应付金额（本位币）
			finAPBill.set("amountbase", amountbase);
			//本次应付税额
			finAPBill.set("tax", tax);
			//未核销应付金额
			finAPBill.set("unverifyamount", unVerifyAmount);
			//未结算应付金额
			finAPBill.set("unsettleamount",unSettleAmount);
			//未结算应付金额（本位币）
			finAPBill.set("unsettleamountbase", pricetaxtotalbase);
			
			
			// Plan rows are always computed, but they are written to the bill only when it arrives
			// with no plan entries of its own.
			List<PlanRow> planList = null;
			planList = calculatePlanRow(finAPBill);
			
			DynamicObjectCollection planentitys = finAPBill.getDynamicObjectCollection("planentity");
			if (planentitys.size() < 1) {
				// Must run after the header totals are set above, since the last plan row is
				// adjusted against pricetaxtotal and pricetaxtotalbase.
				updateFin(planList, finAPBill,baseprecision , precision);
			}
			
			
			//往来户
			DynamicObject asstact=finAPBill.getDynamicObject("asstact");			
			//如果不存在往来户ID，通过上游单据补齐往来户ID
			if (asstact == null) {
				String sourcebillName = finAPBill.getString("sourcebilltype");
				// The counterparty is filled from the source only for purchase orders, using that
				// order's supplier; any other source type leaves it empty.
				if ("pm_purorderbill".equals(sourcebillName)) {
					DynamicObject purorderbill = BusinessDataServiceHelper.loadSingleFromCache(sourcebillName, new QFilter[] {
							new QFilter("id", "=", finAPBill.getString("sourcebillid")) });
					if (!ObjectUtils.isEmpty(purorderbill)) {
						asstact = purorderbill.getDynamicObject("supplier");
						finAPBill.set("asstact", asstact);
					}
				}
								
			}
			if (asstact!=null) {
				String asstactType = asstact.getDataEntityType().getName();
				// A counterparty that is not a supplier gets the bill currency as payment
				// currency, overwriting any value already present.
				if (!"bd_supplier".equals(asstactType)) {								
					finAPBill.set("paymentcurrency", finAPBill.getDynamicObject("currency"));

				} else {
					Object asstactPk = asstact.getPkValue();
					DynamicObject asstactFieldValue = BusinessDataServiceHelper.loadSingle("bd_supplier",
							"paymentcurrency, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank",
							new QFilter[] { new QFilter("id", "=", asstactPk) });
					//付款信息
					if (ObjectUtils.isEmpty(finAPBill.get("payeebanknum"))) {
						DynamicObjectCollection entryBanks = asstactFieldValue.getDynamicObjectCollection("entry_bank");
						String acctBank = null;
						DynamicObject bank=null;
						// With several rows the loop keeps the first row's account unless a row
						// flagged default appears, which then wins and ends the loop. With zero
						// rows both values stay null and the payee fields are cleared.
						if (entryBanks.size() != 1) {							
							//多个取默认行，无默认行取第一行
							for (int i = 0 ; i<entryBanks.size() ; i++) {
								asstact =entryBanks.get(i);
								if (asstact.getBoolean("isdefault_bank")) {
									acctBank = asstact.getString("bankaccount");
									bank = asstact.getDynamicObject("bank");
									break;
								}
								if (i == 0) {
									acctBank = asstact.getString("bankaccount");
									bank = asstact.getDynamicObject("bank");
								}
								
							}					
																
						}else {
							asstact = entryBanks.get(0);
							acctBank = asstact.getString("bankaccount");
							//开户行
							bank= asstact.getDynamicObject("bank");
						}
						finAPBill.set("payeebanknum", acctBank);
						finAPBill.set("bebank", bank);
						}
						
					//币别
					if (ObjectUtils.isEmpty(finAPBill.get("paymentcurrency"))) {
						DynamicObject paymentCurrency = asstactFieldValue.getDynamicObject("paymentcurrency");
						//付款币别
						if (!ObjectUtils.isEmpty(paymentCurrency)) {
							finAPBill.set("paymentcurrency", paymentCurrency);
						}
					}
				}
			}
		}	
		

	}

	/**
	 * Appends one plan entry per plan row and then sets the bill due date to the latest plan due
	 * date. Rounding drift is pushed into the last row so the plan amounts add up exactly to the
	 * header totals. An empty list adds nothing and leaves the due date unchanged.
	 */
	private void updateFin(List<PlanRow> planRows, DynamicObject finAPBill,int baseprecision,int amtprecision) {
		Date planMaxDuedate = null;
		DynamicObject settlementType = finAPBill.getDynamicObject("settlementtype");
		BigDecimal amt = BigDecimal.ZERO;
		BigDecimal amtLoc = BigDecimal.ZERO;
		BigDecimal rate = finAPBill.getBigDecimal("exchangerate");
		
		for (int i = 0; i < planRows.size(); i++) {
			EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ap_finapbill")
					.findProperty("planentity");
			DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
			DynamicObject planEntry = new DynamicObject(dt);
			PlanRow planRow = planRows.get(i);
			Date palnDuedate = planRow.getDueDate();
			BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
			// The local amount is converted from the already rounded original amount, not the raw
			// one.
			BigDecimal planAmtLoc = planAmt.multiply(rate).setScale(baseprecision,RoundingMode.HALF_UP);//精度处理 造成的尾差，在最后一条分录中调整
			// The 4 passed to setScale is the legacy BigDecimal constant for half-up rounding, the
			// same as RoundingMode.HALF_UP used on the lines above.
			amt = amt.add(planAmt.setScale(amtprecision, 4));
			amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, 4));
			//原币及本位币的尾差调整
			if (i == planRows.size() - 1) {
				BigDecimal pricetaxtotal = finAPBill.getBigDecimal("pricetaxtotal");
				BigDecimal pricetaxtotalbase = finAPBill.getBigDecimal("pricetaxtotalbase");
				// Example: a total of 100.00 split into three rows of 33.333 gives 33.33 each. The
				// running sum is 99.99, so the last row gets 0.01 added and becomes 33.34.
				if (amt.compareTo(pricetaxtotal) > 0) {
					BigDecimal price = amt.subtract(pricetaxtotal);
					planAmt=planAmt.subtract(price);
				} else if(amt.compareTo(pricetaxtotal) < 0) {
					BigDecimal price = pricetaxtotal.subtract(amt);
					planAmt=planAmt.add(price);
				}
				
				// The local sum gets the same treatment against pricetaxtotalbase, so rounding
				// each converted row does not leave the local plan total off by a cent.
				if (amtLoc.compareTo(pricetaxtotalbase) > 0) {
					BigDecimal priceLoc = amtLoc.subtract(pricetaxtotalbase);
					planAmtLoc=planAmtLoc.subtract(priceLoc);
				}else if(amtLoc.compareTo(pricetaxtotalbase) < 0) {
					BigDecimal priceLoc = pricetaxtotalbase.subtract(amtLoc);
					planAmtLoc=planAmtLoc.add(priceLoc);
				}
			}
			
			
			planEntry.set("seq", i + 1);	
			planEntry.set("planpricetax", planAmt);
			planEntry.set("unplanlockamt", planAmt);
			planEntry.set("unplansettleamt", planAmt);
			planEntry.set("planpricetaxloc", planAmtLoc);
			planEntry.set("unplansettlelocamt", planAmtLoc);
			
			planEntry.set("planduedate", palnDuedate);
			planEntry.set("plansettletype", settlementType);
			planEntry.set("e_freezestate", "unfreeze");
			// A null due date is never taken as the maximum once a date is held, so null rows are
			// skipped when finding the latest date.
			if (planMaxDuedate == null) {
				planMaxDuedate = palnDuedate;
			} else {
				if (palnDuedate != null) {
					planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
				}
			}
			finAPBill.getDynamicObjectCollection("planentity").add(planEntry);
		}
		if (planMaxDuedate!=null) {
			finAPBill.set("duedate", planMaxDuedate);
		}

	}

	/**
	 * Delegates to FinPlanRowService, which gets the whole bill and returns the due dates and
	 * amounts that updateFin turns into plan entries.
	 */
	private List<PlanRow> calculatePlanRow(DynamicObject finAPBill) {

		FinPlanRowService planRowService = new FinPlanRowService();
		return planRowService.calculatePlanRows(finAPBill);
	}

}
