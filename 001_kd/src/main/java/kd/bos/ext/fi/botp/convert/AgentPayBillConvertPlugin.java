/*
 * Fills in derived fields on agent-payment bills produced by a BOTP push-down, after conversion
 * has run. afterConvert takes each converted target bill through a fixed sequence: it copies the
 * payee type, fills payee details on each entry row and loads the payer bank account. When the
 * bill has an org, it then fills currencies, the rate table and date, exchange rates, the payment
 * channel, different-currency payment data, amount totals and the fund flow item. The order
 * matters because later steps read header fields written by earlier ones. Many fields are written
 * only when empty, through setValueIfAbsent, so values mapped by the conversion rule survive.
 */
package kd.bos.ext.fi.botp.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.ext.fi.botp.enums.AsstActTypeEnum;
import kd.bos.ext.fi.botp.enums.PaymentChannelEnum;
import kd.bos.ext.fi.botp.enums.SettleMentTypeEnum;
import kd.bos.ext.fi.botp.helper.BaseDataHelper;
import kd.bos.ext.fi.botp.helper.CasHelper;
import kd.bos.ext.fi.botp.helper.OrgHelper;
import kd.bos.ext.fi.botp.helper.QuotationHelper;
import kd.bos.ext.fi.botp.helper.SystemStatusCtrolHelper;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description:代发处理
 */
public class AgentPayBillConvertPlugin extends AbstractConvertPlugIn {
	
	/**
	 * Shared by all instances; used for trace logging and for errors raised while loading the
	 * default rate table.
	 */
	private static Log logger = LogFactory.getLog(AgentPayBillConvertPlugin.class);
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		logger.info("执行下推代发处理BOTP");
		super.afterConvert(e);
		// Only target bills of the main target entity are processed; FindByEntityKey returns the
		// converted data entities for that entity name.
		String targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = billDataEntity.getDataEntity();
			// Must run before supplePayeeInfo, because getPayeeType reads payeetypelist; moving it
			// later would leave importpayeetype empty and skip the customer/supplier email and
			// address fill.
			targetBill.set("payeetypelist", targetBill.get("payeetype"));
			// 补充代发的收款人信息
			supplePayeeInfo(targetBill);
			// 根据选择的付款账户获取银行信息
			DynamicObject payerAcctBank = targetBill.getDynamicObject("payeracctbank");
			if (payerAcctBank != null) {
				// Reloads the full bank account record from cache, since the converted reference
				// may not carry bank, openorg, isopenbank or issetbankinterface; the reloaded
				// object is also what setPaymentChannelValue inspects.
				payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(),
						"bd_accountbanks");
                if (CasHelper.isNotEmpty(payerAcctBank)) {
                	setValueIfAbsent(targetBill, "payerbank", payerAcctBank.getDynamicObject("bank"));
                	setValueIfAbsent(targetBill, "openorg", payerAcctBank.getDynamicObject("openorg"));
                }
			}
			DynamicObject org = targetBill.getDynamicObject("org");
			// Every remaining step needs the org id; without an org the bill only gets payee data
			// and payer bank details.
			if (org != null) {
				long orgId = org.getLong("id");
				// 基准币别
				DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
				// The base currency overwrites any converted value whenever the org has one.
				if (baseCurrency != null) {
					targetBill.set("basecurrency", baseCurrency);
				}
				// 币别
				DynamicObject currency = targetBill.getDynamicObject("currency");
				if (currency != null) {
					// The reloaded currency supplies the id for the rate lookup and amtprecision
					// for rounding in calculateDpAmt.
					currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(), "bd_currency");
                    if (CasHelper.isNotEmpty(currency)) {
						targetBill.set("currency", currency);
                    }
				}
				// 代付币别
				DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
				if (dpCurrency != null) {
					dpCurrency = BusinessDataServiceHelper.loadSingleFromCache(dpCurrency.getPkValue(), "bd_currency");
                    if (CasHelper.isNotEmpty(dpCurrency)) {
						targetBill.set("dpcurrency", dpCurrency);
                    }
				}
				// 付款人所在国
				setPayCountryValue(targetBill);
				// 汇率表默认取外汇总账里的值
				if (CasHelper.isEmpty(targetBill.getDynamicObject("exratetable"))) {
					// Runs only when the conversion left no table, so a mapped rate table is kept.
					setDefaultExratetable(targetBill, orgId);
				}
				// 汇率日期
				setValueIfAbsent(targetBill, "exratedate", DateUtils.getCurrentDate());
				BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
				// A rate of exactly one counts as unset and is looked up again; compareTo ignores
				// scale, so 1.00 matches too, while a mapped rate such as 6.5 is kept with its
				// quotation untouched.
				if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
					exchangeRate = BigDecimal.ONE;
					// Stays "0" with rate 1 when the currencies match, when either currency is
					// missing or when no rate table is set.
					String payquotation = "0";
					if (currency != null && baseCurrency != null) {
						// 获取原币币别ID和目的币别ID
						long srcCurrencyId = currency.getLong("id");
						long destCurrencyId = baseCurrency.getLong("id");
						// 查取不同币别组合的汇率
						boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
						if (isCurrencyDifferent) {
							Date exrateDate = targetBill.getDate("exratedate");
							DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                            if (CasHelper.isNotEmpty(exrateTable)) {
								Pair<String /* 标价方式 */, BigDecimal /* 汇率 */> exchangeRateByTable = BaseDataHelper
										.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate,
												exrateTable.getLong("id"));
                            	// The pair's left side is the quotation method and the right side
                            	// the rate, stored together so calculateAmt converts with a
                            	// matching method.
                            	exchangeRate = exchangeRateByTable.getRight();
                            	payquotation = exchangeRateByTable.getLeft();
                            }
						}
					}
					targetBill.set("exchangerate", exchangeRate);
					targetBill.set("payquotation", payquotation);
				}
				// Covers the path where a mapped rate skipped the block above but no quotation was
				// mapped.
				setValueIfAbsent(targetBill, "payquotation", "0");
				// 支付渠道
				if (CasHelper.isEmpty(targetBill.getString("paymentchannel"))) {
					// Reuses the reloaded payer account, or null when the bill has none, in which
					// case the channel falls back to counter.
					setPaymentChannelValue(targetBill, payerAcctBank);
				}
				// 对异币种付款补充代付信息
				setDiffPayInfo(targetBill, orgId);
				// 代发分录总金额
				calculateAmt(targetBill);
				// 取资金流向项目
				DynamicObject paymentType = targetBill.getDynamicObject("paymenttype");
				if (paymentType != null) {
					// Reloads only id and fundflowitem, the one field needed for the entry
					// default.
					paymentType = BusinessDataServiceHelper.loadSingleFromCache(paymentType.getPkValue(),
							"cas_paymentbilltype", "id,fundflowitem");
					fillFundflowItem(targetBill, paymentType.getDynamicObject("fundflowitem"));
				}
			}
		}
	}
	
	/**
	 * 设置支付渠道
	 * @param targetBill
	 * @param payerAcctBank
	 */
	private void setPaymentChannelValue(DynamicObject targetBill, DynamicObject payerAcctBank) {
        String defChannel = "";
        // The settlement type is reloaded with just its settlementtype category, which decides the
        // branch below.
        DynamicObject settletype = targetBill.getDynamicObject("settletype");
        if (settletype != null) {
            settletype = BusinessDataServiceHelper.loadSingleFromCache(settletype.getPkValue(), "bd_settlementtype",
                "settlementtype");
        }
        //结算方式为空或者非现金的（这个包含空），取付款人银行信息里面的接口维护信息进行匹配
        if (payerAcctBank != null && (settletype == null
            || SettleMentTypeEnum.COLLECT.getValue().equals(settletype.getString("settlementtype")))) {
            if (payerAcctBank.getBoolean("isopenbank")) {
                //企业开通网银
                defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
            } else if (payerAcctBank.getBoolean("issetbankinterface")) {
                //企业维护银行接口
                defChannel = PaymentChannelEnum.BEI.getValue();
            } else {
                //否则柜台支付
                defChannel = PaymentChannelEnum.COUNTER.getValue();
            }
        } else {
        	//否则柜台支付
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        }
        // Always overwrites; afterConvert calls this only when paymentchannel is empty.
        targetBill.set("paymentchannel", defChannel);
	}
	
	/**
	 * 默认汇率表，取外汇总账模块的汇率表
	 * @param targetBill
	 * @param orgId 组织ID
	 */
	private void setDefaultExratetable(DynamicObject targetBill, Long orgId) {
		DynamicObject exchangeRateTable = null;
		try {
			// A failure is logged and leaves the table null, so conversion continues; the rate
			// lookups then find no table and keep rate 1.
			exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId); 
		} catch (Exception e) {
			logger.error(e);
		}
		// Written even when null.
		targetBill.set("exratetable", exchangeRateTable);
	}
	
	/**
	 * 对异币种付款补充代付信息
	 * @param targetBill
	 * @param orgId 组织ID
	 */
	private void setDiffPayInfo(DynamicObject targetBill, Long orgId) {
		// 补充代付信息
		DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
		// Full payment-on-behalf data is computed only when the different-currency flag is on and
		// a payment-on-behalf currency exists; otherwise the else branch mirrors the payment data.
		if (targetBill.getBoolean("isdiffcur") && CasHelper.isNotEmpty(dpCurrency)) {
			// 代付汇率和代付报价方式
			BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
			// Same rule as the header rate: one means unset, and a mapped value with its quotation
			// is kept.
			if (CasHelper.isEmpty(dpExchangeRate) || dpExchangeRate.compareTo(BigDecimal.ONE) == 0) {
				dpExchangeRate = BigDecimal.ONE;
				String dppayquotation = "0";
				DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
                if (CasHelper.isNotEmpty(baseCurrency)) {
					// 获取原币币别ID和目的币别ID
					long srcCurrencyId = dpCurrency.getLong("id");
					// The payment-on-behalf rate converts the payment-on-behalf currency into the
					// base currency, matching its use for dplocalamt.
					long destCurrencyId = baseCurrency.getLong("id");
					// 查取不同币别组合的汇率
					boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
					if (isCurrencyDifferent) {
						Date exrateDate = targetBill.getDate("exratedate");
						DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
    						Pair<String /* 标价方式 */, BigDecimal /* 汇率 */> exchangeRateByTable = BaseDataHelper
    								.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate,
    										exrateTable.getLong("id"));
                        	dpExchangeRate = exchangeRateByTable.getRight();
                        	dppayquotation = exchangeRateByTable.getLeft();
                        }
                    }
				}
				targetBill.set("dpexchangerate", dpExchangeRate);
				targetBill.set("dppayquotation", dppayquotation);
			}
			setValueIfAbsent(targetBill, "dppayquotation", "0");
			// 结算汇率和结算报价方式
			BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
			if (CasHelper.isEmpty(agreedRate) || agreedRate.compareTo(BigDecimal.ONE) == 0) {
				agreedRate = BigDecimal.ONE;
				String agreedquotation = "0";
				DynamicObject currency = targetBill.getDynamicObject("currency");
                if (CasHelper.isNotEmpty(currency)) {
					// 获取原币币别ID和目的币别ID
					long srcCurrencyId = currency.getLong("id");
					// The agreed rate converts the payment currency into the payment-on-behalf
					// currency; equal currencies keep rate 1 and quotation "0".
					long destCurrencyId = dpCurrency.getLong("id");
					// 查取不同币别组合的汇率
					boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
					if (isCurrencyDifferent) {
						Date exrateDate = targetBill.getDate("exratedate");
						DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
    						Pair<String /* 标价方式 */, BigDecimal /* 汇率 */> exchangeRateByTable = BaseDataHelper
    								.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate,
    										exrateTable.getLong("id"));
                        	agreedRate = exchangeRateByTable.getRight();
                        	agreedquotation = exchangeRateByTable.getLeft();
                        }
                    }
				}
				targetBill.set("agreedrate", agreedRate);
				targetBill.set("agreedquotation", agreedquotation);
			}
			setValueIfAbsent(targetBill, "agreedquotation", "0");
		} else {
			// 否则设置代付信息与付款信息一样
			targetBill.set("dpcurrency", targetBill.get("currency"));
			targetBill.set("dpexchangerate", targetBill.get("exchangerate"));
			targetBill.set("agreedrate", BigDecimal.ONE);
		}
	}
	
	private void calculateAmt(DynamicObject targetBill) {
		// 获取基准币种精度
		DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
		// 获取汇率
		BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
		DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
		// An empty entry returns early, leaving payamount, localamt and every payment-on-behalf
		// amount uncalculated.
		if (entry == null || entry.size() <= 0) {
			return;
		}
		// 初始化合计值
		BigDecimal sumAmt = BigDecimal.ZERO;
		BigDecimal sumLocalAmt = BigDecimal.ZERO;
		String payquotation = targetBill.getString("payquotation");
		// Rows with a null e_amount add to neither total.
		for (DynamicObject rowInfo : entry) {
			// 不为空则计算分录金额合计
			if (rowInfo.get("e_amount") != null) {
				// 分录金额累加
				BigDecimal amount = rowInfo.getBigDecimal("e_amount");
				sumAmt = sumAmt.add(amount);
				// 折算本位币
				BigDecimal localamt;
				// 根据基准币别精度处理
				if (basecurrency != null) {
					// Each row is converted to the base currency with the header rate and
					// quotation, rounded to the base precision, or to 10 places without a base
					// currency.
					localamt = QuotationHelper.callToCurrency(amount,
							exchangeRate, payquotation, basecurrency.getInt("amtprecision"));
				} else {
					// 没有基准币别，默认精度10
					localamt = QuotationHelper.callToCurrency(amount,
							exchangeRate, payquotation, 10);
				}
				// Only a zero row amount is replaced, but the total below adds the computed value,
				// so a preset row e_localamt is not reflected in sumLocalAmt.
				if (BigDecimal.ZERO.compareTo(rowInfo.getBigDecimal("e_localamt")) == 0) {
					rowInfo.set("e_localamt", localamt);
				}
				sumLocalAmt = sumLocalAmt.add(localamt);
			}
		}
		// 表头"付款金额"
		targetBill.set("payamount", sumAmt);
		if (BigDecimal.ZERO.compareTo(targetBill.getBigDecimal("localamt")) == 0) {
			targetBill.set("localamt", sumLocalAmt);
		}
		calculateDpAmt(targetBill);
	}
	
	private void calculateDpAmt(DynamicObject targetBill) {
		// 代付币别
		DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
		// 基准币别
		DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
		// 付款币别
		DynamicObject currency = targetBill.getDynamicObject("currency");
		// 付款金额
		BigDecimal payamount = targetBill.getBigDecimal("payamount");
		// 结算报价方式
		String agreedquotation = targetBill.getString("agreedquotation");
		// 代付报价方式
		String dppayquotation = targetBill.getString("dppayquotation");
		// Rounds only the local copy with HALF_UP, e.g. 100.005 at precision 2 becomes 100.01; the
		// header payamount keeps its unrounded value.
		if (currency != null) {
			// 按付款币处理精度
			payamount = payamount.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
		}
		// 付款本位币
		BigDecimal localAmt = targetBill.getBigDecimal("localamt");
		// 结算汇率
		BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
		// 结算汇率不为零时才能进行汇率换算
		if (agreedRate.compareTo(new BigDecimal(0)) == 0)
			return;
		// 折算代付金额
		BigDecimal dpAmt;
		if (dpcurrency != null) {
			// Payment amount converts to the payment-on-behalf currency by the agreed rate, then
			// that result converts to base currency by the payment-on-behalf rate.
			dpAmt = QuotationHelper.callToCurrency(payamount,
					agreedRate, agreedquotation,  dpcurrency.getInt("amtprecision"));
		} else {
			// 没有代付币别，默认精度10
			dpAmt = QuotationHelper.callToCurrency(payamount,
					agreedRate, agreedquotation, 10);
		}
		BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
		BigDecimal dpLocalAmt;
		if (basecurrency != null) {
			dpLocalAmt = QuotationHelper.callToCurrency(dpAmt,
					dpExchangeRate, dppayquotation, basecurrency.getInt("amtprecision"));
		} else {
			// 没有基准币别，默认精度10
			dpLocalAmt = QuotationHelper.callToCurrency(dpAmt,
					dpExchangeRate, dppayquotation, 10);
		}
		// 表头"代付金额"
		if (BigDecimal.ZERO.compareTo(targetBill.getBigDecimal("dpamt")) == 0) {
			targetBill.set("dpamt", dpAmt);
		}
		BigDecimal srcDplocalamt = targetBill.getBigDecimal("dplocalamt");
		// 表头"代付本位币
		BigDecimal lossAmt;
		// The loss uses a preset dplocalamt when present, otherwise the computed one; e.g.
		// localamt 650.00 and dplocalamt 648.00 give lossamt 2.00.
		if (BigDecimal.ZERO.compareTo(srcDplocalamt) == 0) {
			targetBill.set("dplocalamt", dpLocalAmt);
			// 汇兑损益金额
			lossAmt = localAmt.subtract(dpLocalAmt);
		} else {
			// 汇兑损益金额
			lossAmt = localAmt.subtract(srcDplocalamt);
		}
		// Always overwritten, even when both inputs were preset.
		targetBill.set("lossamt", lossAmt);
		calculateEntryDpAmt(targetBill);
	}
	
	private void calculateEntryDpAmt(DynamicObject targetBill) {
		Boolean isDiffCur = targetBill.getBoolean("isdiffcur");
		// 只有付款币别与代付币别不同才需要反算分录的代付金额
		if (!isDiffCur) {
			return;
		}
		DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
		if (entry == null || entry.size() <= 0) {
			return;
		}
		// 付款金额大于零的分录索引
		List<Integer> rowIndexs = new ArrayList<>();
		for (DynamicObject row : entry) {
			// Assumes seq is 1-based and matches the collection order, because entry.get(rowIdx)
			// below uses this index.
			int rowIdx = row.getInt("seq") - 1;
			BigDecimal amount = row.getBigDecimal("e_amount");
			// 付款金额为零的分录不计算代付金额
			if (amount != null && amount.compareTo(new BigDecimal(0)) > 0) {
				rowIndexs.add(rowIdx);
			}
		}
		// 付款金额非零按分录条数
		int size = rowIndexs.size();
		if (size <= 0) {
			return;
		}
		// 代付金额
		BigDecimal dpamt = targetBill.getBigDecimal("dpamt");
		// 代付本位币
		BigDecimal dplocalamt = targetBill.getBigDecimal("dplocalamt");
		// 代付汇率
		BigDecimal dpexchangerate = targetBill.getBigDecimal("dpexchangerate");
		// 结算汇率
		BigDecimal agreedrate = targetBill.getBigDecimal("agreedrate");
		// 代付币别
		DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
		// 基准币别
		DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
		// 结算报价方式
		String agreedquotation = targetBill.getString("agreedquotation");
		// 代付报价方式
		String dppayquotation = targetBill.getString("dppayquotation");
		// 累计代付金额
		BigDecimal sumDpamt = BigDecimal.ZERO;
		// 累计代付本位币金额
		BigDecimal sumDpLocalamt = BigDecimal.ZERO;
		// Every qualifying row except the last converts its own e_amount; the last gets the header
		// value minus the running sum so the rows add up exactly, e.g. dpamt 100.00 with earlier
		// rows 33.33 and 33.33 leaves 33.34.
		for (int i = 0; i < size; i++) {
			int rowIdx = rowIndexs.get(i);
			DynamicObject row = entry.get(rowIdx);
			BigDecimal edpamt;
			BigDecimal edplocalamt;
			if (i == size - 1) {
				// 规则：最后一行的的值等于总值与前面行合计值的差
				edpamt = dpamt.subtract(sumDpamt);
				edplocalamt = dplocalamt.subtract(sumDpLocalamt);
			} else {
				BigDecimal eamount = row.getBigDecimal("e_amount");
				// 折算代付金额
				if (dpcurrency != null) {
					edpamt = QuotationHelper.callToCurrency(eamount, agreedrate, agreedquotation,  dpcurrency.getInt("amtprecision"));
				} else {
					// 没有代付币别，默认精度10
					edpamt = QuotationHelper.callToCurrency(eamount, agreedrate, agreedquotation, 10);
				}
				sumDpamt = sumDpamt.add(edpamt);
				// 折算代付本位币
				if (basecurrency != null) {
					edplocalamt = QuotationHelper.callToCurrency(edpamt, dpexchangerate, dppayquotation, basecurrency.getInt("amtprecision"));
				} else {
					// 没有基准币别，默认精度10
					edplocalamt = QuotationHelper.callToCurrency(edpamt, dpexchangerate, dppayquotation, 10);
				}
				sumDpLocalamt = sumDpLocalamt.add(edplocalamt);
			}
			// Only zero row values are replaced, while the running sums still use the computed
			// figures.
			if (BigDecimal.ZERO.compareTo(row.getBigDecimal("e_dpamt")) == 0) {
				row.set("e_dpamt", edpamt);
			}
			if (BigDecimal.ZERO.compareTo(row.getBigDecimal("e_dplocalamt")) == 0) {
				row.set("e_dplocalamt", edplocalamt);
			}
		}
	}
	
	private void setPayCountryValue(DynamicObject targetBill) {
		DynamicObject payerBank = targetBill.getDynamicObject("payerbank");
        // Runs only when paycountry is empty and a payer bank was filled in afterConvert.
        if (payerBank != null && CasHelper.isEmpty(targetBill.getDynamicObject("paycountry"))) {
			// The payer bank is read as a financial-institution record, loading just its country.
			payerBank = BusinessDataServiceHelper.loadSingleFromCache(payerBank.getPkValue(), "bd_finorginfo",
					"id,country");
         	if (CasHelper.isNotEmpty(payerBank)) {
				targetBill.set("paycountry", payerBank.getDynamicObject("country"));
         	}
		}	
	}

	/**
	 * 根据收款银行和收款人资料补充代发的收款人信息
	 * @param targetBill
	 */
	private void supplePayeeInfo(DynamicObject targetBill) {
		 DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
		 String payeeType = targetBill.getString("payeetype");
		 // Set before the row loop; see isPersonPay for which payee types count as personal.
		 targetBill.set("ispersonpay", isPersonPay(payeeType));
		 if (entry != null && entry.size() > 0) {
			for (DynamicObject rowInfo : entry) {	
				DynamicObject payeebank = rowInfo.getDynamicObject("payeebank");
                if (CasHelper.isNotEmpty(payeebank)) {
					// Bank details come from the bd_bebank record, and each row field is filled
					// only when empty.
					DynamicObject bebank = BusinessDataServiceHelper.loadSingleFromCache(payeebank.getPkValue(),
							"bd_bebank");
                    if (CasHelper.isNotEmpty(bebank)) {
						setValueIfAbsent(rowInfo, "payeebanknumber", bebank.getString("union_number"));
						// Country is stored as its primary key, while province and city are stored
						// by name, falling back to an empty string when the bank has none.
						setValueIfAbsent(rowInfo, "reccountry", bebank.getDynamicObject("country") == null ? null
								: bebank.getDynamicObject("country").getPkValue());
						setValueIfAbsent(rowInfo, "recprovince", bebank.getDynamicObject("province") == null ? ""
								: bebank.getDynamicObject("province").getString("name"));
						setValueIfAbsent(rowInfo, "reccity", bebank.getDynamicObject("city") == null ? ""
								: bebank.getDynamicObject("city").getString("name"));
						setValueIfAbsent(rowInfo, "recswiftcode", bebank.getString("swift_code"));
						setValueIfAbsent(rowInfo, "recroutingnum", bebank.getString("routingnum"));
						//代发单分录上的其他代码，取银行资料中维护的其他代码
						setValueIfAbsent(rowInfo, "recothercode", bebank.getString("other_code"));
						setValueIfAbsent(rowInfo, "recbankaddress", bebank.getString("address_eng"));
                    }
				} 
				// Written on every row regardless of existing values, taken from payeetypelist.
				rowInfo.set("importpayeetype", getPayeeType(targetBill));
				// 填充收款人信息地址、电邮
				DynamicObject payee = rowInfo.getDynamicObject("payee");
				if (CasHelper.isNotEmpty(payee)) {
					// Email and address are looked up only for customer and supplier payees; other
					// types leave these fields as converted.
					if (isPayeeCustomer(targetBill) || isPayeeSupplier(targetBill)) {
						Map<String, Object> resultMap = getPayeeInfo(payee.getPkValue(), getPayeeType(targetBill));
						setValueIfAbsent(rowInfo, "recemail", resultMap.get("payeeemail"));
						setValueIfAbsent(rowInfo, "recaddress", resultMap.get("payeeaddress"));
					}
				}
			}
     	}	
	}

	private Map<String, Object> getPayeeInfo(Object payeeOrPayer, String payeeType) {
		Map<String, Object> resultMap = new HashMap<>();
		String entityNameTemp = "";
		String addressPropName = "";
		// 供应商
		if ("bd_supplier".equals(payeeType)) {
			entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
			addressPropName = "supplieraddress";
		} else if ("bd_customer".equals(payeeType)) {
			// 客户
			entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
			addressPropName = "customeraddress";
		} else {
			return resultMap;
		}
		if (CasHelper.isEmpty(entityNameTemp) || CasHelper.isEmpty(payeeOrPayer)) {
			return resultMap;
		}
		
		// Loads only the address reference field of the entry_address rows, enough to collect the
		// address ids.
		DynamicObject supplierCustDO = BusinessDataServiceHelper.loadSingleFromCache(payeeOrPayer,
				entityNameTemp, "entry_address." + addressPropName);
		if (CasHelper.isEmpty(supplierCustDO)) {
			return resultMap;
		}
		
		DynamicObjectCollection addressls = supplierCustDO.getDynamicObjectCollection("entry_address");
		if (addressls == null || addressls.size() <= 0) {
			return resultMap;
		}
		Set<Object> addressIds = new HashSet<>();
		for (DynamicObject addressRow : addressls) {
			// The "_id" suffix reads the raw id of the address reference in each row.
			addressIds.add(addressRow.get(addressPropName + "_id"));
		}
		DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "default,detailaddress,addemail",
				new QFilter[] { new QFilter("id", "in", addressIds) });
		if (addresses == null) {
			return resultMap;
		}
		
		// The first address flagged default supplies both email and address; with no default
		// address the map stays empty.
		for (DynamicObject address : addresses) {
			// 默认地址
			if (address.getBoolean("default")) {
				resultMap.put("payeeemail", address.getString("addemail"));
				resultMap.put("payeeaddress", address.getString("detailaddress"));
				break;
			}
		}
		return resultMap;
	}
	
	private void fillFundflowItem(DynamicObject targetBill, DynamicObject defaultFundsItem) {
		// A payment type without a fund flow item leaves rows unchanged.
		if (defaultFundsItem == null) {
			return;
		}
		DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
		if (entry == null || entry.size() <= 0) {
			return;
		}
		for (DynamicObject row : entry) {
			// Rows that already carry a fund flow item keep it.
			setValueIfAbsent(row, "e_fundflowitem", defaultFundsItem);
		}
	}

	private boolean isPayeeCustomer(DynamicObject targetBill) {
		return "bd_customer".equals(getPayeeType(targetBill));
	}
	
	private boolean isPayeeSupplier(DynamicObject targetBill) {
		return "bd_supplier".equals(getPayeeType(targetBill));
	}
	
	private String getPayeeType(DynamicObject targetBill) {
		// Reads the copy made in afterConvert, not payeetype itself.
		return targetBill.getString("payeetypelist");
	}

	public void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
		// Emptiness follows CasHelper.isEmpty, and the value is written even when it is null or
		// empty.
		if (CasHelper.isEmpty(targetBill.get(key))) {
			targetBill.set(key, value);
		}
	}
	/**
	 * 代发单是否对私付款判断
	 * @param payeeType 收款人类型
	 * @return 是否对私付款
	 */
    private boolean isPersonPay(String payeeType) {
        logger.info("代发单是否对私付款判断：payeeType={}", payeeType);
        // A missing type counts as personal payment.
        if (StringUtils.isEmpty(payeeType)) {
            return true;
        }
         //员工
        if("bos_user".equals(payeeType)) {
            return true;
        }           
        //个人
        if(!"bd_supplier".equals(payeeType) && !"bd_customer".equals(payeeType) 
        		&& !"bos_org".equals(payeeType) && !"other".equals(payeeType)) {
            return true;
        }
        return false;
    }
}
