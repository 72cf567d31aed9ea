/*
 * Checks each bill in an operation against account control rules (overdraft, payment limit,
 * minimum retained balance) and adds an error or warning where a limit would be passed. The flow
 * runs from enabled strategy settings for the bill type and operation, through each setting's data
 * filter, to the account, amount and currency found in header or entry fields. It then loads the
 * account's management strategy and asks remote services for the available balance and remaining
 * count. Results are cached per setting, account and currency in a map shared by the whole batch,
 * and each passing bill uses up balance and count, so later bills in the same batch see what is
 * left.
 */
package kd.bos.ext.tmc.bizrule.ifm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.tmc.enums.BillStrategyEnum;
import kd.bos.ext.tmc.enums.LimitWayEnum;
import kd.bos.ext.tmc.model.StrategyCheckResult;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验单据的内部账户控制策略
 */
public class InnerStrategyValidator extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(InnerStrategyValidator.class);

	@Override
	public void validate() {
		long startTime = System.currentTimeMillis();
		logger.info("InnerStrategyValidator执行校验单据控制策略start：{} ms", startTime);
		String operateKey = getOperateKey();
		// The entity type comes from the first entity only, so the batch must be non-empty and is
		// treated as one bill type.
		String entityNumber = dataEntities[0].getDataEntity().getDataEntityType().getName();
		Map<Object, DynamicObject> strategySetting = queryStrategySetting(operateKey, entityNumber);
		// Shared across all bills on purpose: with a cached balance of 100 and two bills of 60,
		// the first passes and leaves 40, and the second exceeds it by 20.
		Map<String, StrategyCheckResult> resultMap = new HashMap<>(16);
		for (ExtendedDataEntity dataEntitie : this.dataEntities) {
			DynamicObject bill = dataEntitie.getDataEntity();
			for (DynamicObject billStrategy : strategySetting.values()) {
				//判断单据控制策略的范围，是否满足当前单据
				boolean isMatchCondition = judgeIsMatchCondition(billStrategy, bill);
				if (!isMatchCondition) {
					continue;
				}
				// A value containing a dot is read as "entry.field"; a value without one is a
				// header field.
				String acctPropVal = billStrategy.getString("inneracctpropval");
				String amountPropVal = billStrategy.getString("checkfieldval");
				String currencyPropVal = billStrategy.getString("checkcurrencyprop");

				// Currency is always read from the bill header, even when account and amount come
				// from entry rows.
				DynamicObject billCurrency = bill.getDynamicObject(currencyPropVal);
				//两个都包含，判断分录
				if (acctPropVal.contains(".") && amountPropVal.contains(".")) {
					//代表单据分录
					String entryPropStr = acctPropVal.split("\\.")[0];
					String entryAcctFiledPropStr = acctPropVal.split("\\.")[1];
					String entryFiledAmtPropStr = amountPropVal.split("\\.")[1];

					DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryPropStr);

					// Rows with no account are dropped, and amounts are summed per account, e.g.
					// rows A:30, A:20, B:50 give A→50 and B→50.
					Map<DynamicObject, BigDecimal> groupMap = entrys.stream()
							//去掉账号字段为空的数据
							.filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject(entryAcctFiledPropStr)))
							.collect(Collectors.groupingBy(a ->
											a.getDynamicObject(entryAcctFiledPropStr),
									//按账号分组汇总金额
									Collectors.mapping(m -> m.getBigDecimal(entryFiledAmtPropStr),
											Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

					for (Map.Entry<DynamicObject, BigDecimal> map : groupMap.entrySet()) {
						DynamicObject billAccount = map.getKey();
						BigDecimal billAmount = map.getValue();

						// Only a zero total or a missing currency skips the check; negative totals
						// are still validated.
						if (BigDecimal.ZERO.compareTo(billAmount) == 0 || EmptyUtil.isEmpty(billCurrency)) {
							logger.info("InnerStrategyValidator:账号、金额、币别存在空值，跳过校验");
							continue;
						}
						StrategyCheckResult checkResult = getStrategyCheckResult(resultMap, billStrategy, billAccount, billCurrency, bill);

						validateStrategy(dataEntitie, checkResult, billAccount, billAmount);
					}
				} else if (!acctPropVal.contains(".") && !amountPropVal.contains(".")) {
					//直接字段
					DynamicObject billAccount = bill.getDynamicObject(acctPropVal);
					BigDecimal billAmount = bill.getBigDecimal(amountPropVal);

					// Header case: a missing account, zero amount or missing currency skips this
					// setting.
					if (EmptyUtil.isEmpty(billAccount) || BigDecimal.ZERO.compareTo(billAmount) == 0 || EmptyUtil.isEmpty(billCurrency)) {
						logger.info("InnerStrategyValidator:账号、金额、币别存在空值，跳过校验");

						continue;
					}
					StrategyCheckResult checkResult = getStrategyCheckResult(resultMap, billStrategy, billAccount, billCurrency, bill);

					validateStrategy(dataEntitie, checkResult, billAccount, billAmount);
				}
			}
		}
		logger.info("InnerStrategyValidator执行校验单据控制策略end：{} ms", System.currentTimeMillis() - startTime);
	}

	/**
	 * Builds, or returns from cache, the limits that apply to one setting, account and currency,
	 * querying remote services at most once per key.
	 */
	private StrategyCheckResult getStrategyCheckResult(Map<String, StrategyCheckResult> resultMap, DynamicObject billStrategy,
													   DynamicObject billAccount, DynamicObject billCurrency, DynamicObject bill) {
		Object billStrategyId = billStrategy.getPkValue();
		String accountNumber = getAccountNumber(billAccount);
		String currencyNumber = billCurrency.getString("number");
		//按单据控制策略、账号、币别缓存校验结果
		String mapKey = billStrategyId + "#" + accountNumber + "#" + currencyNumber;

		// A new result is not put into the map here; it is stored only once marked done below.
		StrategyCheckResult checkResult = resultMap.getOrDefault(mapKey, new StrategyCheckResult());

		boolean checkDone = checkResult.isCheckDone();
		if (checkDone) {
			return checkResult;
		}
		//账号控制策略没有就直接通过
		DynamicObject strategy = queryAmStrategy(billAccount, billCurrency);
		if (strategy == null) {
			checkResult.setCheckDone(Boolean.TRUE);
			resultMap.put(mapKey, checkResult);
			return checkResult;
		}
		long billAccountId = billAccount.getLong("id");
		long billCurrencyId = billCurrency.getLong("id");
		boolean isLimitStrgy = strategy.getBoolean("islimitstrgy");
		// Each control type is enabled on its own: overdraft by isoverstrgy, payment limit and
		// retained balance by islimitstrgy together with their own flag.
		for (BillStrategyEnum billStrategyEnum : BillStrategyEnum.values()) {
			String entryProp = billStrategyEnum.getEntryProp();
			boolean isCheck = false;

			if (BillStrategyEnum.OVERENTRY.getEntryProp().equals(entryProp)) {
				isCheck = strategy.getBoolean("isoverstrgy");
			} else if (BillStrategyEnum.LIMITENTRY.getEntryProp().equals(entryProp)) {
				boolean isPayLimit = strategy.getBoolean("ispaylimit");
				isCheck = isLimitStrgy && isPayLimit;
			} else if (BillStrategyEnum.KEEPENTRY.getEntryProp().equals(entryProp)) {
				boolean isBalLimit = strategy.getBoolean("isballimit");
				isCheck = isLimitStrgy && isBalLimit;
			}
			if (!isCheck) {
				logger.info(entryProp + "InnerStrategyValidator:没有开启透支或开启账户支付限额或账户留存限额");
				continue;
			}
			//判断当前操作是否在账户管理策略的控制范围内
			boolean same = isSameOp(strategy, entryProp, billStrategyId);
			logger.info("InnerStrategyValidator:检验分录:{}，单据控制策略名称:{}，操作是否相同:{}，账户管理策略编码：{}",
					entryProp, billStrategy.getString("name"), same, strategy.getString("number"));
			if (same) {
				Long billId = bill.getLong("id");

				DynamicObject modelType = billStrategy.getDynamicObject("modeltype");
				DynamicObject balanceModel = billStrategy.getDynamicObject("balancemodel");
				//余额模型
				if (EmptyUtil.isNoEmpty(balanceModel)) {
					//判断账户控制策略的模型类型的取值是否存在
					String detail = modelType.getString("detail");
					boolean checkAmt = true;
					if (EmptyUtil.isNoEmpty(detail)) {
						String limitAmtProp = LimitWayEnum.getLimitAmtProp(detail);
						BigDecimal amt = strategy.getBigDecimal(limitAmtProp);
						checkAmt = BigDecimal.ZERO.compareTo(amt) < 0;
					}

					if (checkAmt) {
						// If more than one control type matches, a later one in enum order
						// overwrites the balance and control type set by an earlier one.
						BigDecimal balance = invokeServiceGetBalance(billStrategy, billAccountId, billCurrencyId, billId);

						checkResult.setBalanceModelName(balanceModel.getString("name"));
						checkResult.setCheckBalance(Boolean.TRUE);
						checkResult.setBalance(balance);
						checkResult.setControlType(entryProp);
						checkResult.setOverWorn(strategy.getBoolean("isoverworn"));
					}
				}
				// Counts are checked only for the payment-limit control type.
				if (BillStrategyEnum.LIMITENTRY.getEntryProp().equals(entryProp)) {
					//判断账户控制策略的模型类型的取值是否存在
					String detail = modelType.getString("detail");
					boolean checkCount = true;
					if (EmptyUtil.isNoEmpty(detail)) {
						//单笔不需要校验笔数
						if (LimitWayEnum.SINGLE.getValue().equals(detail)) {
							checkCount = false;
						} else {
							String limitCountProp = LimitWayEnum.getLimitCountProp(detail);
							int count = strategy.getInt(limitCountProp);
							checkCount = count > 0;
						}
					}
					// A positive count limit alone is not enough; the setting must also have a
					// count model.
					DynamicObject countModel = billStrategy.getDynamicObject("countmodel");
					if (checkCount && EmptyUtil.isNoEmpty(countModel)) {
						int count = invokeServiceGetCount(billStrategy, billAccountId, billCurrencyId, billId);

						checkResult.setCountModelName(countModel.getString("name"));
						checkResult.setCheckCount(Boolean.TRUE);
						checkResult.setLimitCount(count);
						checkResult.setControlType(entryProp);
					}
				}
			}
		}
		// Marked done even when no check applied, so the remote lookups are not repeated for this
		// key.
		checkResult.setCheckDone(Boolean.TRUE);
		resultMap.put(mapKey, checkResult);
		return checkResult;
	}

	/**
	 * Internal accounts give their number; any other account type gives its bank account number,
	 * used for the cache key and messages.
	 */
	private String getAccountNumber(DynamicObject billAccount) {
		if ("ifm_inneracct".equals(billAccount.getDynamicObjectType().getName())) {
			return billAccount.getString("number");
		}
		return billAccount.getString("bankaccountnumber");
	}

	/**
	 * 按校验结果校验余额和笔数
	 */
	private void validateStrategy(ExtendedDataEntity dataEntitie, StrategyCheckResult checkResult, DynamicObject billAccount, BigDecimal billAmount) {
		boolean checkBalance = checkResult.isCheckBalance();
		if (checkBalance) {
			String accountNumber = getAccountNumber(billAccount);
			String controlType = checkResult.getControlType();
			BigDecimal balance = checkResult.getBalance();

			logger.info("InnerStrategyValidator:控制类型{},当前金额{},余额{}", controlType, billAmount, balance);
			// Only an amount strictly above the available balance is reported, e.g. balance 100
			// and amount 130 give an excess of 30; an equal amount passes.
			if (billAmount.compareTo(balance) > 0) {
				BigDecimal overAmt = billAmount.subtract(balance);
				if (BillStrategyEnum.OVERENTRY.getEntryProp().equals(controlType)) {
					boolean overWorn = checkResult.isOverWorn();
					// For overdraft only, the strategy's warn flag turns the error into a warning
					// the user can confirm.
					if (overWorn) {
						addWarningMessage(dataEntitie, String.format(ResManager.loadKDString(
								"%1$s账户的可用余额为%2$s，本单受理后将导致账户透支%3$s，是否继续执行此操作？", "InnerStrategyValidator_0", "bos-ext-tmc"),
								accountNumber, balance.stripTrailingZeros().toPlainString(), overAmt.stripTrailingZeros().toPlainString()));
					} else {
						addErrorMessage(dataEntitie, String.format(ResManager.loadKDString(
								"%1$s账户的可用余额为%2$s,本单受理后将导致账户透支%3$s。", "InnerStrategyValidator_1", "bos-ext-tmc"),
								accountNumber, balance.stripTrailingZeros().toPlainString(), overAmt.stripTrailingZeros().toPlainString()));
					}
				} else if (BillStrategyEnum.LIMITENTRY.getEntryProp().equals(controlType)) {
					addErrorMessage(dataEntitie, String.format(ResManager.loadKDString(
							"%1$s账户的%2$s可用金额为%3$s,本单受理后将导致账户超过%2$s%4$s。", "InnerStrategyValidator_2", "bos-ext-tmc"),
							accountNumber, checkResult.getBalanceModelName(), balance.stripTrailingZeros().toPlainString(), overAmt.stripTrailingZeros().toPlainString()));
				} else if (BillStrategyEnum.KEEPENTRY.getEntryProp().equals(controlType)) {
					addErrorMessage(dataEntitie, String.format(ResManager.loadKDString(
							"%1$s账户的最低留存金额为%2$s,本单受理后将导致账户超过最低留存限额%3$s。", "InnerStrategyValidator_3", "bos-ext-tmc"),
							accountNumber, balance.stripTrailingZeros().toPlainString(), overAmt.stripTrailingZeros().toPlainString()));
				}
			} else {
				//扣减可用余额
				checkResult.setBalance(balance.subtract(billAmount));
			}
		}
		boolean checkCount = checkResult.isCheckCount();
		if (checkCount) {
			//校验笔数
			int limitCount = checkResult.getLimitCount();
			// A remaining count of zero is reported as one payment too many; otherwise one is used
			// up.
			if (limitCount == 0) {
				String accountNumber = getAccountNumber(billAccount);
				addErrorMessage(dataEntitie, String.format(ResManager.loadKDString(
						"%1$s账户的%2$s剩余%3$s,本单受理后将导致账户超过%2$s%4$s笔。", "InnerStrategyValidator_4", "bos-ext-tmc"),
						accountNumber, checkResult.getCountModelName(), limitCount, 1));
			} else {
				checkResult.setLimitCount(limitCount - 1);
			}
		}
	}

	/**
	 * 判断当前操作是否在账户管理策略分录配置的校验操作内
	 */
	private boolean isSameOp(DynamicObject strategy, String entryProp, Object billStrategyId) {
		String operateKey = getOperateKey();
		DynamicObjectCollection entrys = strategy.getDynamicObjectCollection(entryProp);
		if (entrys.size() > 0) {
			DynamicObject entry = entrys.stream().filter(s -> s.getDynamicObject(BillStrategyEnum.getBillStrategyProp(entryProp)).getPkValue().equals(billStrategyId)).findFirst().orElse(null);
			if (entry != null) {
				String checkOp = entry.getString(BillStrategyEnum.getCheckOpProp(entryProp));
				//处理操作
				Set<String> checkOpSet = Arrays.stream(checkOp.split(",")).collect(Collectors.toSet());
				if (!checkOpSet.contains(operateKey)) {
					logger.info("InnerStrategyValidator:当前执行操作:{}，不在控制范围内", operateKey);
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 远程调用获取所对应的模型金额
	 */
	private BigDecimal invokeServiceGetBalance(DynamicObject billStrategy, long billAccountId, long billCurrencyId, Long billId) {
		DynamicObject balanceModel = billStrategy.getDynamicObject("balancemodel");

		// Arguments are passed in the order balance model id, account id, currency id, bill id,
		// and the result is cast to BigDecimal.
		Object ret = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService",
				"getBalanceModelAmount", new Object[]{balanceModel.getLong("id"), billAccountId, billCurrencyId, billId});

		return (BigDecimal) ret;
	}

	/**
	 * 远程调用获取所对应的模型数量
	 */
	private int invokeServiceGetCount(DynamicObject billStrategy, long billAccountId, long billCurrencyId, Long billId) {
		DynamicObject countModel = billStrategy.getDynamicObject("countmodel");

		Object ret = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService",
				"getCountModelNum", new Object[]{countModel.getLong("id"), billAccountId, billCurrencyId, billId});

		// The Integer result is unboxed, so the service must return a number.
		return (Integer) ret;
	}

	/**
	 * 获取资金账户管理策略
	 */
	private DynamicObject queryAmStrategy(DynamicObject billAccount, DynamicObject billCurrency) {
		// Internal accounts and bank accounts hold their strategy on different entities and
		// fields; either way the strategy's currency must match the bill currency.
		QFilter acctFilter = new QFilter("id", "=", billAccount.getPkValue());
		DynamicObject acctOrBank;
		if ("ifm_inneracct".equals(billAccount.getDynamicObjectType().getName())) {
			acctFilter.and("mgrstratg.currency.id", "=", billCurrency.getPkValue());
			acctOrBank = QueryServiceHelper.queryOne("ifm_inneracct", "id,mgrstratg.id as strategyid", acctFilter.toArray());
		} else {
			acctFilter.and("strategy.currency.id", "=", billCurrency.getPkValue());
			acctOrBank = QueryServiceHelper.queryOne("bd_accountbanks", "id,strategy.id as strategyid", acctFilter.toArray());
		}
		if (EmptyUtil.isEmpty(acctOrBank)) {
			logger.info("InnerStrategyValidator:查询账户管控策略条件:{}", acctFilter);
			logger.info("InnerStrategyValidator:查询不到账户管控策略,账号:{}，币别:{}", billAccount.getPkValue(), billCurrency.getPkValue());
			return null;
		}
		long strategyId = acctOrBank.getLong("strategyid");
		QFilter amFilter = new QFilter("id", "=", strategyId);
		amFilter.and("enable", "=", "1");
		// The strategy is loaded only if enabled, so a disabled strategy also yields null and the
		// bill passes.
		return BusinessDataServiceHelper.loadSingleFromCache("am_strategy", amFilter.toArray());
	}

	/**
	 * 查询单据控制策略设置
	 */
	private Map<Object, DynamicObject> queryStrategySetting(String operateKey, String entityName) {
		QFilter filter = new QFilter("bizbill.number", "=", entityName);
		// The like pattern needs the stored op list to be wrapped in commas, e.g. ",submit,audit,"
		// matches key submit.
		filter.and("checkop", "like", "%," + operateKey + ",%");
		filter.and("enable", "=", "1");

		// The returned map is keyed by primary key, and only its values are iterated.
		return BusinessDataServiceHelper.loadFromCache("ifm_strategysetting",
				"id,bizbill,inneracctpropval,checkfieldval,checkop,datafilter,datafilter_tag,balancemodel,modeltype,countmodel,strategyrange,checkcurrencyprop", filter.toArray());
	}

	/**
	 * 判断该条配置策略范围是否包含当前单据
	 */
	private boolean judgeIsMatchCondition(DynamicObject strategy, DynamicObject bill) {
		// A blank filter means the setting applies to every bill; otherwise the stored JSON
		// condition is matched against the bill.
		String filterStr = strategy.getString("datafilter_tag");
		if (StringUtils.isNotBlank(filterStr)) {
			CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
			ConditionFactory factory = new ConditionFactory();
			return factory.isMatchCondition(condition, bill);
		}
		return true;
	}

}
