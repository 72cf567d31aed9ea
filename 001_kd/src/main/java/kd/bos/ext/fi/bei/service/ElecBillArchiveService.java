/*
 * Builds JSON ticket records that describe bank electronic receipts and electronic statements,
 * keyed by the id of the business bill or statement they belong to. getEvpJsonList routes by bill
 * type: statements are mapped field by field, while payment, receipt, transfer and bank-journal
 * bills are matched to receipts. Matching first follows BOTP source links to transaction details
 * and their receipt numbers, then falls back to the bills' bank check flags. Each matched receipt
 * gets a file URL, either from its attachment data or from a PDF produced by the print service.
 * getBkrsids picks one statement id per account, currency and month.
 */
package kd.bos.ext.fi.bei.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.bei.ocr.impl.ScanServiceImpl;
import kd.bos.ext.fi.bei.ocr.invoke.ScanSystemFactory;
import kd.bos.ext.fi.bei.util.BeiPrintHelper;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.ext.fi.evp.model.TicketType;
import kd.bos.ext.fi.evp.service.IBizevpDataService;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * Holds no instance fields; every method works only from its arguments, the static constants and
 * the platform service helpers it calls.
 */
public class ElecBillArchiveService implements IBizevpDataService {

	private static final Log logger = LogFactory.getLog(ElecBillArchiveService.class);

	/**
	 * Month pattern that getBkrsids uses as the period part of its grouping key.
	 */
	public static final String FORMAT_YM = "yyyy-MM";

	/**
	 * Bill types that take the receipt-matching path in getEvpJsonList; cas_transferapply is
	 * listed but returns there before any matching.
	 */
	private static final String[] elcReceipts = new String[]{"cas_paybill", "cas_recbill", "cas_agentpaybill", "fca_transupbill", "fca_transdownbill", "cas_transferapply", "cas_bankjournal"};//EVP的业务单据

	/**
	 * Returns null when the bill type is empty, when no ids are given, for cas_transferapply, and
	 * for any type that is neither a listed business bill nor bei_elecstatement.
	 */
	@Override
	public Map<Long, List<JSONObject>> getEvpJsonList(PullevpDataParam pullevpDataParam) {
		String billType = pullevpDataParam.getBillType();
		Long accorgid = pullevpDataParam.getAccorgid();
		Set<Long> billIds = pullevpDataParam.getBillIds();
		if (StringUtils.isEmpty(billType) || billIds == null || billIds.size() == 0) {
			return null;
		}

		//凭证单据判断
		List<String> elc_receipts = Arrays.asList(elcReceipts);

		Map<Long, List<JSONObject>> result = null;
		if (elc_receipts.contains(billType)) {
			if ("cas_transferapply".equals(billType)) {//踢除转账申请单不参与电子回单匹配
				return result;
			}
			// One page id is generated here and passed down, so every print-service PDF built
			// during this call shares the same page id.
			result = findArchiveByReceipt(billType, DBServiceHelper.genStringId(), billIds,accorgid);
		} else if (StringUtils.equals(billType, "bei_elecstatement")) {
			//电子对账单单据
			result = findArchiveByStatement(billType, billIds);
		}
		return result;

	}

	/**
	 * 获取进入归档箱需要获取电子回单的对账单id集合
	 * @param orgid
	 * @param startdate
	 * @param enddate
	 * @return
	 */
	@Override
	public List<Long> getBkrsids(Long orgid, Date startdate, Date enddate) {
		// Loads the statements of one company whose period lies between the two dates, inclusive,
		// and returns at most one id for each account, currency and month group.
		QFilter qFilter = new QFilter("accountcompany", "=", orgid);
		qFilter.and("period", ">=", startdate);
		qFilter.and("period", "<=", enddate);
		//一个对账期间有多条数据取一条
		//一个账户 至少找到一个对账单
		DynamicObjectCollection query = QueryServiceHelper.query("bei_elecstatement", "id,accountbank.id accountbank,currency.id currency,period,datasource", qFilter.toArray());
		//1，按照账户、币种和期间分组
		Map<String, List<DynamicObject>> collect = query.stream().collect(Collectors.groupingBy(s -> "" + s.get("accountbank") + s.get("currency") + DateUtils.formatString((Date) s.get("period"), FORMAT_YM), Collectors.toList()));
		//2，按照datasource字段 去第一条
		List<Long> ids = new ArrayList<>(10);
		// Each group key is the account bank id, then the currency id, then the yyyy-MM month,
		// joined with no separator; for example account 100 and currency 1 give "1001" followed by
		// the month.
		for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
			Map<String, List<DynamicObject>> datasource = entry.getValue().stream().collect(Collectors.groupingBy(s -> s.get("datasource").toString(), Collectors.toList()));
			// Datasource priority is frombank, then fileimport, then import; a group holding
			// fileimport and import rows yields the first fileimport id, and a group with none of
			// the three values adds no id.
			if (datasource.containsKey("frombank")) {
				//接口获取
				ids.add(datasource.get("frombank").get(0).getLong("id"));
			} else if (datasource.containsKey("fileimport")) {
				//文件解析
				ids.add(datasource.get("fileimport").get(0).getLong("id"));
			} else if (datasource.containsKey("import")) {
				//手工导入
				ids.add(datasource.get("import").get(0).getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * 根据id获取电子回单
	 *
	 * @param ids
	 * @return
	 */
	public List<JSONObject> getElecReceiptDataById(List<Long> ids) {
		// Builds one ticket per receipt loaded by id; unlike getJsonReturnData it leaves org
		// empty, uses the receipt number as identifying code, and always reports a zero
		// pay-and-receive amount.
		List<JSONObject> returnData = new ArrayList<>(ids.size());
		DynamicObject[] receipts = BusinessDataServiceHelper.load("bei_elecreceipt", "id,bank,fileflag,filepath,biztype,bankcheckflag,receiptno," +
				"fileserverurl,tcpurl,uploadfilename,username,password,validcode,matchdetailentry,matchdetailentry.e_transdetailid," +
				"matchdetailentry.e_bankcheckflag,amount,currency,createtime", new QFilter[]{new QFilter("id", "in", ids)});

		for (DynamicObject receipt : receipts) {
			JSONObject ticketBill = new JSONObject();
			ticketBill.put("org", "");  //组织
			ticketBill.put("bookdate", DateUtils.formatString(receipt.getDate("createtime"), "yyyy-MM-dd")); //日期
			ticketBill.put("tickettype", TicketType.BKER_RECEIVER.getValue());   //电子票据类型
			ticketBill.put("identifyingcode", receipt.getString("receiptno"));//识别码
			ticketBill.put("seqno", receipt.getString("receiptno"));  //唯一性标识-引用源ID
			ticketBill.put("contractnumber", "");  //合同编号
			BigDecimal amountPayAndRec = BigDecimal.ZERO;  //付款或收款金额,转账金额
			ticketBill.put("payandrevamount", amountPayAndRec.toPlainString());
			ticketBill.put("hasbeenclaimed", "");   //导入时候认领状态  true false
			ticketBill.put("hasbeenreconciled", "");  //导入时候是否对账
			ticketBill.put("hasbeentransfer", "");  //导入时候是否已持久化

			//查询获取pdf路径
			List<String> pdfUrls = getPdfUrl(DBServiceHelper.genStringId(), receipt);
			// getPdfUrl is called with a fresh page id for each receipt, and only the first URL it
			// returns is kept.
			if (pdfUrls.size() > 0) {
				ticketBill.put("fileurl", pdfUrls.get(0));
			} else {
				ticketBill.put("fileurl", "");
			}

			ticketBill.put("billid", receipt.getPkValue().toString());  //引用源ID
			ticketBill.put("currency", receipt.getDynamicObject("currency") == null ? "" : receipt.getDynamicObject("currency").getPkValue().toString());  //币种
			ticketBill.put("transactionamountinfigure", receipt.getBigDecimal("amount") == null ? BigDecimal.ZERO.toPlainString() : receipt.getBigDecimal("amount").toPlainString());   //交易金额
			returnData.add(ticketBill);
		}

		return returnData;
	}


	/**
	 * 电子对账单
	 */
	private Map<Long, List<JSONObject>> findArchiveByStatement(String billType, Set<Long> ids) {
		// Loads the statements with their full entity type, so the entries, url entries and
		// referenced objects read below are available.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
		// Ids with no stored statement produce no entry, so the returned map can hold fewer keys
		// than ids were given.
		DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), (DynamicObjectType) dataEntityType);
		Map<Long, List<JSONObject>> returnData = new HashMap<>(bills.length);
		for (DynamicObject bill : bills) {
			List<JSONObject> ticekBills = new ArrayList<>(1);
			JSONObject ticketBill = new JSONObject();

			ticketBill.put("seqno", "" + bill.getLong("id"));  //唯一性判断
			ticketBill.put("bookdate", DateUtils.formatString(bill.getDate("period"), "yyyy-MM-dd")); //日期
			ticketBill.put("identificationorg", bill.getString("identificationissuer"));//识别机构
			ticketBill.put("bankbranchnumber", bill.getString("bankbranchnumber"));  //支行号

			ticketBill.put("currency", EmptyUtil.isEmpty(bill.getDynamicObject("currency")) ? "" : bill.getDynamicObject("currency").getPkValue().toString());  //币种
			ticketBill.put("settlementaccount", EmptyUtil.isEmpty(bill.getDynamicObject("accountbank")) ? "" : bill.getDynamicObject("accountbank").getString("bankaccountnumber"));  //结算账户
			ticketBill.put("accountname", bill.getString("accountbankname"));    //账户名称
			ticketBill.put("bankcustomernumber", bill.getString("bankcustomercode")); //客户号

			Date date = bill.getDate("period");
			int year = DateUtils.getYear(date);
			int month = DateUtils.getMonth(date);
			ticketBill.put("reconyear", year + "");  //对账年月
			ticketBill.put("reconmonth", month + "");
			ticketBill.put("printtimes", bill.getLong("printcount"));   //打印次数
			ticketBill.put("printdate", EmptyUtil.isEmpty(bill.getDate("printdate")) ? "" :
					DateUtils.formatString(bill.getDate("printdate"), "yyyy-MM-dd"));  //打印日期

			ticketBill.put("accountbal", EmptyUtil.isEmpty(bill.getBigDecimal("endacctamount")) ? "" : bill.getBigDecimal("endacctamount").toPlainString());  //账户余额
			ticketBill.put("reservebal", EmptyUtil.isEmpty(bill.getBigDecimal("endretainamount")) ? "" : bill.getBigDecimal("endretainamount").toPlainString());  //保留余额
			ticketBill.put("frozenbal", EmptyUtil.isEmpty(bill.getBigDecimal("endfreezeamount")) ? "" : bill.getBigDecimal("endfreezeamount").toPlainString());  //冻结余额
			ticketBill.put("overdraftbal", EmptyUtil.isEmpty(bill.getBigDecimal("endoverdraftamount")) ? "" : bill.getBigDecimal("endoverdraftamount").toPlainString());  //透支余额
			ticketBill.put("availablebal", EmptyUtil.isEmpty(bill.getBigDecimal("endavailableamount")) ? "" : bill.getBigDecimal("endavailableamount").toPlainString());  //可用余额
			ticketBill.put("tickettype", TicketType.BKRS.getValue());  //电子票据类型
			ticketBill.put("billid", "" + bill.getLong("id"));  //源单ID

			// Unlike the other references, accountcompany is read without an empty check, so each
			// statement is expected to carry one.
			ticketBill.put("org", bill.getDynamicObject("accountcompany").getLong("id"));   //组织

			//交易明细
			DynamicObjectCollection checkDetails = bill.getDynamicObjectCollection("entryentity");
			JSONArray entryEntityJson = new JSONArray();
			for (DynamicObject checkDetail : checkDetails) {
				JSONObject checkDetail1 = new JSONObject();

				checkDetail1.put("ebookdate", EmptyUtil.isEmpty(checkDetail.getDate("e_bookdate")) ? "" :
						DateUtils.formatString(checkDetail.getDate("e_bookdate"), "yyyy-MM-dd"));  //日期
				checkDetail1.put("businessproductstype", checkDetail.getString("e_bizproduct")); //业务产品类型
				checkDetail1.put("sourcevouchertype", checkDetail.getString("e_sourcedocument")); //原凭证类型
				checkDetail1.put("sourcevouchernumber", checkDetail.getString("e_sourcedocumentno")); //原凭证号码
				checkDetail1.put("electronicreceiptinfo", checkDetail.getString("e_remark")); //电子回单信息
				BigDecimal debitAmount = checkDetail.getBigDecimal("e_debitamount");
				BigDecimal creditAmount = checkDetail.getBigDecimal("e_creditamount");
				// When both amounts are present, a zero debit selects the credit; debit 0 and
				// credit 250 give "250", and debit 80 with credit 0 gives "80". When one is null
				// the other is used.
				if (debitAmount != null && creditAmount != null) {
					checkDetail1.put("transactionamount", debitAmount.compareTo(BigDecimal.ZERO) == 0 ? creditAmount.toPlainString() : debitAmount.toPlainString()); //交易金额
				} else {
					checkDetail1.put("transactionamount", debitAmount == null ? creditAmount.toPlainString() : debitAmount.toPlainString());
				}

				checkDetail1.put("creditordebit", checkDetail.get("e_creditmark")); //借贷标记
				checkDetail1.put("balancedirect", checkDetail.getString("e_balancedirection")); //余额方向
				checkDetail1.put("accountbalance", EmptyUtil.isEmpty(checkDetail.getBigDecimal("e_acctamount")) ? "" :
						checkDetail.getBigDecimal("e_acctamount").toPlainString()); //账户余额
				checkDetail1.put("transactioncode", checkDetail.getString("e_transactioncode")); //交易码
				checkDetail1.put("counterpartyaccount", checkDetail.getString("e_oppositeacct")); //对方账户
				checkDetail1.put("counterpartyname", checkDetail.getString("e_oppositeacctname")); //对方账户名称
				checkDetail1.put("depositorybank", checkDetail.getString("e_oppositebank")); //对方交易银行
				checkDetail1.put("bookkeeper", checkDetail.getString("e_bookkeeper"));
				Date bookTime = checkDetail.getDate("e_booktime");
				// The time is written with hyphens as separators, for example 14-05-09, not with
				// colons.
				checkDetail1.put("booktime", EmptyUtil.isEmpty(bookTime) ? "" : DateUtils.formatString(bookTime, "HH-mm-ss"));
				checkDetail1.put("accountjournal", checkDetail.getString("e_bookjournal"));
				checkDetail1.put("otherinfo", checkDetail.getString("e_otherbookinfo"));
				checkDetail1.put("electronicreceiptnumber", checkDetail.getString("e_elecreceiptno"));
				checkDetail1.put("businessserialnumber", checkDetail.getString("e_businessserialnumber"));

				entryEntityJson.add(checkDetail1);

			}
			ticketBill.put("entryentity", entryEntityJson);

			//获取文件url
			String collect = bill.getDynamicObjectCollection("urlentry").stream().map(s -> s.getString("e_fileservicepath")).collect(Collectors.joining(";"));
			// File paths from all url entry rows are joined with ";", so two attachments give
			// "pathA;pathB" and no rows give an empty string.
			ticketBill.put("fileurl", collect);  //附件url
			ticekBills.add(ticketBill);
			// Each statement maps to a one-element list, keeping the same value shape as the
			// receipt path.
			returnData.put(bill.getLong("id"), ticekBills);
		}

		return returnData;
	}


	/**
	 * 根据收款单，付款单等业务单据,银行日记账获取电子回单
	 */
	private Map<Long, List<JSONObject>> findArchiveByReceipt(String billType, String pageId, Set<Long> ids,Long accorgid) {
		// Filters the bills by archive organisation when one is given, links each remaining bill
		// to receipts, and returns only bills that got at least one ticket.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
		List<DynamicObject> bills = new ArrayList<>(10);
		// Payment, receipt and agent payment bills are kept when their opening org equals
		// accorgid; transfer up and down bills are kept when their bank account's opening org
		// matches.
		if (EmptyUtil.isNoEmpty(accorgid)) {
			//根据归档组织过滤单据
			//支付单据，转账单据按开户组织过滤
			if (Arrays.asList("cas_paybill", "cas_recbill", "cas_agentpaybill").contains(billType)) {
				bills = Arrays.stream(BusinessDataServiceHelper.load(ids.toArray(), (DynamicObjectType) dataEntityType)).filter(b -> accorgid.equals(b.get("openorg.id"))).collect(Collectors.toList());
			} else if (Arrays.asList("fca_transupbill", "fca_transdownbill").contains(billType)) {
				bills = Arrays.stream(BusinessDataServiceHelper.load(ids.toArray(), (DynamicObjectType) dataEntityType)).filter(b -> accorgid.equals(b.get("accountbank.openorg.id"))).collect(Collectors.toList());
			} else {
				//银行日记账,用id查询凭证，获取凭证id 凭证核算组织不一样的剔除
				Map<Long, List<DynamicObject>> voucherIdGroup = Arrays.stream(BusinessDataServiceHelper.load(ids.toArray(), (DynamicObjectType) dataEntityType)).filter(b -> "gl_voucher".equals(b.getString("sourcebilltype"))).collect(Collectors.groupingBy(b -> b.getLong("sourcebillid")));
				// Bank journals are grouped by their source voucher id; only journals whose source
				// is gl_voucher take part, so others are dropped whenever accorgid is set.
				Set<Long> voucherIds = voucherIdGroup.keySet();
				// Only vouchers whose org equals accorgid come back, and journals whose voucher is
				// missing from this result are excluded.
				DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,org.id", new QFilter[]{new QFilter("id", "in", voucherIds).and("org.id", "=", accorgid)});
				List<Long> voucherIDByAccorgIds = vouchers.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
				for (Map.Entry<Long, List<DynamicObject>> entry : voucherIdGroup.entrySet()) {
					if (voucherIDByAccorgIds.contains(entry.getKey())) {
						bills.addAll(entry.getValue());
					}
				}
			}
		} else {
			// Without an archive org every loaded bill is kept, whatever organisation it belongs
			// to.
			bills = Arrays.stream(BusinessDataServiceHelper.load(ids.toArray(), (DynamicObjectType) dataEntityType)).collect(Collectors.toList());
		}

		// An empty bill list returns null rather than an empty map, so callers see null both here
		// and for the early exits in getEvpJsonList.
		if (bills.size() == 0) {//如果业务单据为空返回null
			return null;
		}

		Map<Long, List<JSONObject>> returnData = new HashMap<>(bills.size());
		List<DynamicObject> billsListBankCheck = new ArrayList<>(10);  //需要bankcheckflag查询
		Set<Long> detailIds = new HashSet<>(10);
		// First pass splits the bills: those with BOTP-linked transaction details add those detail
		// ids, the rest are queued for bank check flag lookup.
		for (DynamicObject bill : bills) {
			Set<Long> idsSet = getBotpRtansDetails(bill.getLong("id"), billType);

			if (idsSet.size() > 0) {
				detailIds.addAll(idsSet);
			}

			if (idsSet.size() == 0) { //botp上游查询无交易明细，用bankcheckflag下游查询
				billsListBankCheck.add(bill);
			}
		}

		// Receipt numbers of all linked details are collected, with blank numbers removed, to be
		// used in the single receipt query below.
		DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "id,company,accountbank,currency,receiptno", new QFilter[]{new QFilter("id", "in", detailIds)});
		List<String> receiptNos = details.stream().map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
		receiptNos = receiptNos.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());

		List<String> bankCheckFlags0 = new ArrayList<>(10);
		// Non-transfer bills carry one bankcheckflag on the header, while transfer up and down
		// bills keep one per row of their entrys collection.
		if (!StringUtils.equals(billType, "fca_transupbill") && !StringUtils.equals(billType, "fca_transdownbill")) {
			bankCheckFlags0 = billsListBankCheck.stream().map(bill -> bill.getString("bankcheckflag")).collect(Collectors.toList());
		} else {
			for (DynamicObject bill : billsListBankCheck) {
				DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("entrys");
				for (DynamicObject bankcheck : dynamicObjectCollection) {
					String bankCheckFlag = bankcheck.getString("bankcheckflag");
					bankCheckFlags0.add(bankCheckFlag);
				}
			}
		}

		// A flag may hold several comma-separated values; "A,B" becomes "A" and "B", and blank
		// pieces are filtered out next.
		List<String> bankCheckFlags = new ArrayList<>(bankCheckFlags0.size());
		for (String str : bankCheckFlags0) {
			if (str.contains(",")) {
				String[] split = str.split(",");
				Collections.addAll(bankCheckFlags, split);
			} else {
				bankCheckFlags.add(str);
			}
		}
		bankCheckFlags = bankCheckFlags.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());

		// All candidate receipts are loaded once, matching either a collected bank check flag or a
		// collected receipt number; the per-bill loop below only filters this array.
		DynamicObject[] receipts = BusinessDataServiceHelper.load("bei_elecreceipt", "id,bank,fileflag,filepath,biztype,bankcheckflag,receiptno," +
				"fileserverurl,tcpurl,uploadfilename,username,password,validcode,matchdetailentry,matchdetailentry.e_transdetailid," +
				"matchdetailentry.e_bankcheckflag,amount,currency,createtime", new QFilter[]{new QFilter("matchdetailentry.e_bankcheckflag", "in", bankCheckFlags).or(new QFilter("receiptno", "in", receiptNos))});

		// Second pass builds the tickets for each bill; one bill may match several receipts, for
		// example when they were uploaded together.
		for (DynamicObject bill : bills) {  //一个上游单据，可能对应多个电子回单(合并上传)
			String bankCheckFlag = "";
			// Rebuilds this bill's own flag string; for transfer bills the row flags are joined
			// with commas, so rows "A" and "B" give "A,B".
			if (!StringUtils.equals(billType, "fca_transupbill") && !StringUtils.equals(billType, "fca_transdownbill")) {
				bankCheckFlag = bill.getString("bankcheckflag");
			} else {
				DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("entrys");
				for (DynamicObject bankcheck : dynamicObjectCollection) {
					String bankCheckFlag1 = bankcheck.getString("bankcheckflag");
					if (StringUtils.isNotEmpty(bankCheckFlag)) {
						bankCheckFlag = bankCheckFlag + "," + bankCheckFlag1;
					} else {
						bankCheckFlag = bankCheckFlag1;
					}
				}
			}

			List<String> splitBankCheckFlag = new ArrayList<>(5);   //分摊情况，对账标识多个需要拆分

			// An empty flag splits to a single empty string, which leaves the list empty and so
			// disables the flag fallback for this bill.
			String[] split = bankCheckFlag.split(",");
			if (StringUtils.isNotBlank(split[0])) {
				splitBankCheckFlag.addAll(Arrays.asList(split));
			}

			// The BOTP lookup runs again for each bill, so each bill triggers the tracker queries
			// twice in this method.
			Set<Long> idsSet = getBotpRtansDetails(bill.getLong("id"), billType);
			List<JSONObject> tickBills = new ArrayList<>(8);
			if (idsSet.size() > 0) {   //botp关联到交易明细
				//botp关联
				logger.info(bill.getPkValue() + "存在botp关联的交易明细");
				DynamicObject[] detailsTemp = getDetails(idsSet);
				List<String> receiptno = Stream.of(detailsTemp).map(detail -> detail.getString("receiptno")).collect(Collectors.toList());
				// Linked details map to receipts through the receipt number, taken only from the
				// receipts loaded above.
				List<DynamicObject> receiptList = Stream.of(receipts).filter(receipt -> receiptno.contains(receipt.getString("receiptno"))).collect(Collectors.toList());
				tickBills = getJsonReturnData(receiptList, bill, billType, pageId,accorgid);

			}


			// The flag fallback runs when no BOTP details exist or when they matched no receipt,
			// and only if the bill has at least one flag.
			if ((idsSet.size() == 0 || tickBills.size() == 0) && splitBankCheckFlag.size() > 0) {
				//没有关联的交易明细,用bankCheckFlag去匹配查询电子回单

				List<DynamicObject> receiptList = new ArrayList<>(receipts.length);
				for (DynamicObject receipt : receipts) {
					DynamicObjectCollection matchdetailentry = receipt.getDynamicObjectCollection("matchdetailentry");
					// The entry flag is concatenated with an empty string, so a null entry flag is
					// compared as the text "null".
					List<DynamicObject> existsFlag = matchdetailentry.stream().filter(entry -> splitBankCheckFlag.contains(entry.get("e_bankcheckflag") + "")).collect(Collectors.toList());
					if (existsFlag.size() > 0) {
						receiptList.add(receipt);
					}
				}

				logger.info(bill.getPkValue() + "没有关联的交易明细，通过对账标识码查询BankCheckFlag:" + bankCheckFlag);
				tickBills = getJsonReturnData(receiptList, bill, billType, pageId,accorgid);

			}

			// Bills that matched no receipt are left out of the map, so its size can be smaller
			// than the bill list.
			if (tickBills.size() > 0) {
				returnData.put(bill.getLong("id"), tickBills);
			}


		}

		return returnData;
	}

	/**
	 * Produces one JSON ticket per receipt, combining receipt fields with amounts, contract
	 * numbers and journal state taken from the business bill.
	 */
	private List<JSONObject> getJsonReturnData(List<DynamicObject> receiptList, DynamicObject bill, String billType, String pageId,Long accorgid) {
		// 一张业务单据可能关联多条电子回单，每条电子回单生成一个json
		List<JSONObject> tickBills = new ArrayList<>(8);
		for (DynamicObject receipt : receiptList) {
			JSONObject ticketBill = new JSONObject();
			// org is the archive organisation passed in, so it stays null when the caller gave
			// none.
			ticketBill.put("org", accorgid);  //组织
			ticketBill.put("bookdate", DateUtils.formatString(receipt.getDate("createtime"), "yyyy-MM-dd")); //日期
			ticketBill.put("tickettype", TicketType.BKER_RECEIVER.getValue());   //电子票据类型
			ticketBill.put("identifyingcode", receipt.getString("validcode"));//识别码
			ticketBill.put("seqno", receipt.getString("receiptno"));  //唯一性标识-引用源receiptno

			// Only non-transfer bills read the entry collection; transfer bills therefore always
			// get an empty contract number and a zero amount.
			DynamicObjectCollection dynamicObjectCollection = null;
			if (!StringUtils.equals(billType, "fca_transupbill") && !StringUtils.equals(billType, "fca_transdownbill")) {
				dynamicObjectCollection = bill.getDynamicObjectCollection("entry");
			}

			// Contract numbers of all entry rows are joined with commas, for payment and receipt
			// bills only.
			if (dynamicObjectCollection != null && ("cas_paybill".equals(billType) || "cas_recbill".equals(billType))) {
				//只有付款单-主题分录展开表，收款单-主题分录展开表两个单据有合同编号字段
				String contractNumberStr = StringUtils.join(dynamicObjectCollection.stream().map(dyObj -> dyObj.getString("contractnumber")).toArray(), ",");
				ticketBill.put("contractnumber", contractNumberStr);  //合同编号
			} else {
				ticketBill.put("contractnumber", "");  //合同编号
			}

			// Payment bills sum e_payableamt and receipt bills sum e_receivableamt over all rows;
			// rows of 100 and 50.5 give "150.5", and other types stay "0".
			BigDecimal amountPayAndRec = BigDecimal.ZERO;  //付款或收款金额
			if (dynamicObjectCollection != null) {
				if ("cas_paybill".equals(billType)) {
					for (DynamicObject dyObj : dynamicObjectCollection) {
						amountPayAndRec = amountPayAndRec.add(dyObj.getBigDecimal("e_payableamt"));
					}
				} else if ("cas_recbill".equals(billType)) {
					for (DynamicObject dyObj : dynamicObjectCollection) {
						amountPayAndRec = amountPayAndRec.add(dyObj.getBigDecimal("e_receivableamt"));
					}
				}
			}
			ticketBill.put("payandrevamount", amountPayAndRec.toPlainString());

			ticketBill.put("hasbeenclaimed", "");   //导入时候认领状态  true false
			// ischeck starts true and becomes false as soon as one bank journal sourced from this
			// bill has ischeck set; with no such journals it stays true.
			boolean ischeck = true;
			QFilter filter1 = new QFilter("sourcebilltype", "=", billType);
			QFilter filter2 = new QFilter("sourcebillid", "=", bill.getLong("id"));
			DynamicObject[] bankJournals = BusinessDataServiceHelper.load("cas_bankjournal", "id,ischeck", new QFilter[]{filter1, filter2});
			for (DynamicObject bankJournal : bankJournals) {
				//任一关联的银行日记账已对账时，ischeck置为false
				if (bankJournal.getBoolean("ischeck")) {
					ischeck = false;
					break;
				}
			}
			ticketBill.put("hasbeenreconciled", ischeck);  //导入时候是否对账
			ticketBill.put("hasbeentransfer", "");  //导入时候是否已持久化


			//查询获取pdf路径
			List<String> pdfUrls = getPdfUrl(pageId, receipt);
			// Only the first URL is used, and an empty string is written when getPdfUrl found
			// none.
			if (pdfUrls.size() > 0) {
				ticketBill.put("fileurl", pdfUrls.get(0));
			} else {
				ticketBill.put("fileurl", "");
			}


			ticketBill.put("billid", receipt.getPkValue().toString());  //引用源ID
			ticketBill.put("currency", receipt.getDynamicObject("currency") == null ? "" : receipt.getDynamicObject("currency").getPkValue().toString());  //币种
			ticketBill.put("transactionamountinfigure", receipt.getBigDecimal("amount") == null ? BigDecimal.ZERO.toPlainString() : receipt.getBigDecimal("amount").toPlainString());   //交易金额
			tickBills.add(ticketBill);


		}
		return tickBills;
	}

	/**
	 * Returns the receipt's file location: for attachment receipts, an image system URL or the
	 * resolved upload path; otherwise PDF download URLs from print templates. It can return an
	 * empty list.
	 */
	private List<String> getPdfUrl(String pageId, DynamicObject receipt) {
		List<String> returnUrls = new ArrayList<>(10);
		if (receipt.getBoolean("fileflag")) { //附件
			//电子回单从附件中获取
			logger.info("设置username-------" + receipt.getString("username"));
			// System.setProperty sets a JVM-wide value, so the username of the receipt handled
			// last is the one held there for the whole process.
			System.setProperty("ereceipt.authuser", receipt.getString("username"));

			String uploadfilename = getRealUploadUrl(receipt);

			String fileserverurl = receipt.getString("fileserverurl");
			// With a file server URL the image system link is built from the first enabled image
			// config and the current user's phone; the upload path is then not used.
			if (!EmptyUtil.isEmpty(fileserverurl)) {
				Long userId = RequestContext.get().getCurrUserId();
				DynamicObjectCollection userObj = QueryServiceHelper.query("bos_user", "id,phone", new QFilter("id", "=", userId).toArray());
				DynamicObjectCollection configObj = QueryServiceHelper.query("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter("enable", "=", "A").toArray());
				String imgsysUrl = "";
				// When no enabled image config exists, an empty string is still added, so the list
				// holds one empty URL.
				if (EmptyUtil.isNoEmpty(configObj)) {
					ScanSystemFactory.getScanService();
					imgsysUrl = ScanServiceImpl.getImgsysUrl(configObj.get(0).getString("clientid"), configObj.get(0).getString("clientsecret"), configObj.get(0).getString("imageurl"), userObj.get(0).getString("phone"), fileserverurl);
				}
				logger.info("imgsysUrl==========================" + imgsysUrl);
				returnUrls.add(imgsysUrl);
			} else {
				returnUrls.add(uploadfilename);
			}
		} else {
			//通过打印系统获取pdf  pageid用一个
			String strReceiptID = receipt.getString("id");
			// The id string is parsed to a long, because the template lookup and PDF creation
			// below take the numeric primary key.
			Long receiptID = Long.valueOf(strReceiptID);
			try {
				PrintServiceCopy printService = new PrintServiceCopy("bei_elecreceipt", RequestContext.get().getUserId());
				Map<Object, List<Object>> templateForm = printService.getTemplateIdByPK(Collections.singletonList(receiptID));
				// The entry keyed by an empty string is dropped before checking whether any
				// template applies.
				templateForm.remove("");
				if (templateForm.size() > 0) {
					//只要存在一个对应的模板那么就从模板去生成打印
					for (Object templateId : templateForm.keySet()) {
						String templateFormId = MetadataDao.getNumberById(templateId.toString());
						String url = PrintServiceHelper.createPdfUrl(pageId, "bei_elecreceipt", templateFormId, new Long[]{receiptID});
						//print修改为download的路径
						if (StringUtils.isNotEmpty(url)) {
							// Only the first "print.do" in the URL is replaced, turning it into a
							// download link.
							url = url.replaceFirst("print\\.do", "download.do");
							returnUrls.add(url);
						} else {
							//没有返回pdf时，调用新打印实现获取pdf
							PrtAttach attach = BeiPrintHelper.doNewPrint(pageId, "bei_elecreceipt", (String) templateId, receipt.getPkValue());
							// The fallback print is used only when createPdfUrl returned an empty
							// URL, and each file path it returns is rewritten to download.do in
							// the same way.
							if (Objects.nonNull(attach)) {
								List<PrtAttach.AttachDetail> attachDetail = attach.getAttachDetail();
								for (PrtAttach.AttachDetail detail : attachDetail) {
									String filePath = detail.getFilePath();
									filePath = filePath.replaceFirst("print\\.do", "download.do");
									returnUrls.add(filePath);
								}
							}
						}
					}
				} else {
					logger.info("none printTemplete");
				}
			} catch (Exception e) {
				// Any failure during printing is only logged, so the URLs gathered before the
				// failure are still returned.
				logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}
		return returnUrls;
	}

	/**
	 * 通过botp分别查到新老交易明细业务关联 全部转换成新的
	 *
	 * @param pkId
	 * @return
	 */
	private Set<Long> getBotpRtansDetails(Long pkId, String entityId) {

		// Collects the ids of every source bill of four transaction-detail entity types that the
		// tracker links upstream of this bill.
		Set<Long> oldRecsrcBill = getSrcBillByDestBill(pkId, entityId, "bei_intelrec");
		Set<Long> oldPaysrcBill = getSrcBillByDestBill(pkId, entityId, "bei_intelpay");
		Set<Long> newsrcBill = getSrcBillByDestBill(pkId, entityId, "bei_transdetail");
		Set<Long> handsrcBill = getSrcBillByDestBill(pkId, entityId, "bei_transdetail_cas");
		// A null result from getSrcBillByDestBill means the bill has no source of that type.
		Set<Long> idsSet = mergerSet(oldPaysrcBill, oldRecsrcBill, newsrcBill);
		if (EmptyUtil.isNoEmpty(handsrcBill)) {
			idsSet.addAll(handsrcBill);
		}
		return idsSet;
	}

	/**
	 * Unions the three sets into a new HashSet, so the inputs are not modified and duplicates
	 * collapse.
	 */
	private Set<Long> mergerSet(Set<Long> srcBillByDestBill, Set<Long> paysrcBillByDestBill, Set<Long> recsrcBillByDestBill) {
		HashSet<Long> set = new HashSet<>();
		if (EmptyUtil.isNoEmpty(srcBillByDestBill)) {
			set.addAll(srcBillByDestBill);
		}
		if (EmptyUtil.isNoEmpty(paysrcBillByDestBill)) {
			set.addAll(paysrcBillByDestBill);
		}
		if (EmptyUtil.isNoEmpty(recsrcBillByDestBill)) {
			set.addAll(recsrcBillByDestBill);
		}

		return set;
	}


	/**
	 * 查询交易明细
	 *
	 * @param idsSet
	 * @return
	 */
	private DynamicObject[] getDetails(Set<Long> idsSet) {
		// Loads the transaction details with the receipt number, which findArchiveByReceipt uses
		// to pick matching receipts.
		return BusinessDataServiceHelper.load("bei_transdetail", "id,company,accountbank,currency,receiptno", new QFilter[]{new QFilter("id", "in", idsSet)});
	}


	/**
	 * 转换bos重上传路径
	 *
	 * @param receipt
	 * @return
	 */
	private String getRealUploadUrl(DynamicObject receipt) {
		// Returns the upload name as is, an empty string when it is empty, or the file service's
		// real path when the name looks like a file id.
		String uploadFilName = receipt.getString("uploadfilename");
		String realPath = "";
		if (StringUtils.isNotEmpty(uploadFilName)) {
			realPath = uploadFilName;
			// A name containing neither "." nor "/" is treated as a stored file id and resolved;
			// "x/y.pdf" would be returned unchanged.
			if (!uploadFilName.contains(".") && !uploadFilName.contains("/")) {//通过id标识上传的文件,非文件路径
				try {
					FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();//附件文件服务
					realPath = attachmentFileService.getFileServiceExt().getRealPath(uploadFilName);
				} catch (Exception e) {
					// If resolving fails, the original upload name is returned instead of a real
					// path.
					logger.error("获取文件真实路径失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
		}
		return realPath;
	}

	/**
	 * 通过目标单据获取botp源单信息
	 *
	 * @param destEntityKey
	 * @param srcEntityKey
	 */
	private Set<Long> getSrcBillByDestBill(Long destBillId, String destEntityKey, String srcEntityKey) {

		// The tracker returns source bill ids grouped by source entity key; only the set under
		// srcEntityKey is wanted.
		Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills(destEntityKey, new Long[]{destBillId});

		Set<Map.Entry<String, HashSet<Long>>> entrySet = srcBills.entrySet();
		for (Map.Entry<String, HashSet<Long>> entry : entrySet) {
			String key = entry.getKey();
			HashSet<Long> value = entry.getValue();
			if (srcEntityKey.equals(key)) {
				return value;
			}
		}
		// Null, not an empty set, signals that no source of that entity type was found, so callers
		// need a null-tolerant check.
		return null;
	}
}
