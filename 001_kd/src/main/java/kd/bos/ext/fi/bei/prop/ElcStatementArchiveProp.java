/*
 * Holds the string keys for the structured statement archive data, each value being its constant
 * name in lower case, so EBOOKDATE maps to "ebookdate". The keys before ENTRYENTITY, the ones
 * after it and the balance and routing keys at the end are all plain constants, and the code
 * enforces no grouping among them. ACCOUNTBALANCE and ACCOUNTBAL share the same comment but are
 * different keys, "accountbalance" and "accountbal", so swapping one for the other reads a
 * different field.
 */
package kd.bos.ext.fi.bei.prop;

/**
 * @Description: 电子对账单归档，结构化字段
 *
 */
public class ElcStatementArchiveProp {
    // 签发机构标识
    public static final String IDENTIFICATIONORG = "identificationorg";

    // 银行分行行号
    public static final String BANKBRANCHNUMBER = "bankbranchnumber";

    // 币种
    public static final String CURRENCY = "currency";

    // 单位结算账号
    public static final String SETTLEMENTACCOUNT = "settlementaccount";

    // 单位名称
    public static final String ACCOUNTNAME = "accountname";

    // 银企客户代码
    public static final String BANKCUSTOMERNUMBER = "bankcustomernumber";

    // 对账年度
    public static final String RECONYEAR = "reconyear";

    // 对账月份
    public static final String RECONMONTH = "reconmonth";

    // 打印次数
    public static final String PRINTTIMES = "printtimes";

    // 打印日期
    public static final String PRINTDATE = "printdate";

    /**
     * Key of the entry collection; its value equals ElecStatementProp.ENTRYENTITY, so both types
     * name their entry collections alike.
     */
    public static final String ENTRYENTITY = "entryentity";

    // 记账日期
    public static final String EBOOKDATE = "ebookdate";

    // 业务种类
    public static final String BUSINESSPRODUCTSTYPE = "businessproductstype";

    // 原始凭证种类
    public static final String SOURCEVOUCHERTYPE = "sourcevouchertype";

    // 原始凭证号
    public static final String SOURCEVOUCHERNUMBER = "sourcevouchernumber";

    // 电子回单标识号
    public static final String ELECTRONICRECEIPTINFO = "electronicreceiptinfo";

    // 借贷标志
    public static final String CREDITORDEBIT = "creditordebit";

    // 交易金额
    public static final String TRANSACTIONAMOUNT = "transactionamount";

    // 余额方向
    public static final String BALANCEDIRECT = "balancedirect";

    // 账户余额
    public static final String ACCOUNTBALANCE = "accountbalance";

    // 摘要和交易代码
    public static final String TRANSACTIONCODE = "transactioncode";

    // 对方账号
    public static final String COUNTERPARTYACCOUNT = "counterpartyaccount";

    // 对方户名
    public static final String COUNTERPARTYNAME = "counterpartyname";

    // 开户行
    public static final String DEPOSITORYBANK = "depositorybank";

    // 记账员
    public static final String BOOKKEEPER = "bookkeeper";

    // 记账时间
    public static final String BOOKTIME = "booktime";

    // 记账日期序号
    public static final String ACCOUNTJOURNAL = "accountjournal";

    // 其他业务信息
    public static final String OTHERINFO = "otherinfo";

    // 用于记录电子回单标识
    public static final String ELECTRONICRECEIPTNUMBER = "electronicreceiptnumber";

    // 业务流水信息
    public static final String BUSINESSSERIALNUMBER = "businessserialnumber";

    // 账户余额
    public static final String ACCOUNTBAL = "accountbal";

    // 保留金额
    public static final String RESERVEBAL = "reservebal";

    // 冻结金额
    public static final String FROZENBAL = "frozenbal";

    // 透支金额
    public static final String OVERDRAFTBAL = "overdraftbal";

    // 可用余额
    public static final String AVAILABLEBAL = "availablebal";

    /**
     * These keys, together with BATCHCODE, ORG, BOOKDATE and CURRENCY, repeat the values in
     * ELecReceiptArchiveProp, which gives statement and receipt archives a common set of field
     * names for ticket type, file URL, bill id, sequence number, batch, org and date.
     */
    public static final String TICKETTYPE = "tickettype";
    public static final String FILEURL = "fileurl";
    public static final String BILLID = "billid";
    public static final String SEQNO = "seqno";
    //批次
    public static final String BATCHCODE = "batchcode";
    //组织
    public static final String ORG = "org";
    // 日期
    public static final String BOOKDATE = "bookdate";
}
