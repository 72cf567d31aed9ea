/*
 * Holds the string keys of the receipt bill. Header keys are named HEAD_ and have plain values,
 * entry keys are named E_ and have values with an "e_" prefix, and operation keys are named OP_;
 * there are also keys for the attachment URL entry. The prefix keeps header and entry fields apart
 * when they describe the same thing, so HEAD_ACCOUNTBANK is "accountbank" while E_ACCOUNTBANK is
 * "e_accountbank".
 */
package kd.bos.ext.fi.bei.prop;

/**
 * 电子回单信息单据
 */
public class ElecStatementProp {

	// 1.基础信息
	public static final String HEAD_COMPANY = "company"; // 单位名称
	/**
	 * HEAD_COMPANY and HEAD_ACCOUNTCOMPANY are separate keys, "company" and "accountcompany", and
	 * each is read on its own.
	 */
	public static final String HEAD_ACCOUNTCOMPANY = "accountcompany"; // 收款人名称
	public static final String HEAD_IDENTIFICATIONISSUER = "identificationissuer"; // 签发行唯一标识号
	public static final String HEAD_BANKBRANCHNUMBER = "bankbranchnumber"; // 开户行联行号
	public static final String HEAD_BANKCUSTOMERCODE = "bankcustomercode"; // 银行客户代码
	/**
	 * HEAD_JOINTIME and HEAD_JOINDATE carry the same comment but are distinct keys, "jointime" and
	 * "joindate", so reading one does not give the other.
	 */
	public static final String HEAD_JOINTIME = "jointime"; // 入账时间(即"业务发生日期")
	public static final String HEAD_JOINDATE = "joindate"; // 入账日期(即"业务发生日期")
	public static final String HEAD_BILLNO = "billno"; // 回单编号

	// 2.账户信息
	public static final String HEAD_ACCOUNTBANK = "accountbank"; // 收款人账号
	public static final String HEAD_ACCOUNTBANKNAME = "accountbankname"; // 收款人开户行
	public static final String HEAD_BANK = "bank"; // 开户行
	public static final String HEAD_BANKCATE = "bankcate";// 银行账号类型
	public static final String HEAD_CURRENCY = "currency"; // 币种
	public static final String HEAD_PERIOD = "period"; // 对账周期
	public static final String HEAD_PRINTCOUNT = "printcount"; // 打印次数
	public static final String HEAD_PRINTDATE = "printdate"; // 打印日期
	public static final String HEAD_BILLSTATUS = "billstatus"; // 回单状态
	public static final String HEAD_DATASOURCE = "datasource"; // 数据来源
	public static final String HEAD_ENDACCTAMOUNT = "endacctamount"; // 期末账面余额
	public static final String HEAD_ENDRETAINAMOUNT = "endretainamount"; // 期末可用保留余额
	public static final String HEAD_ENDFREEZEAMOUNT = "endfreezeamount"; // 期末冻结金额
	public static final String HEAD_ENDOVERDRAFTAMOUNT = "endoverdraftamount"; // 期末透支余额
	public static final String HEAD_ENDAVAILABLEAMOUNT = "endavailableamount"; // 期末可用余额
	public static final String HEAD_ISCOMPLETED = "iscompleted"; // 是否完成
	/**
	 * HEAD_ISFILE and HEAD_ISARCHIVE are two separate flag keys, "isfile" and "isarchive", and are
	 * not interchangeable.
	 */
	public static final String HEAD_ISFILE = "isfile"; // 是否已归档
	public static final String HEAD_ISARCHIVE = "isarchive"; // 是否离线归档到本地
    public static final String HEAD_ARCHIVECONTENT = "archivecontent"; // 归档json内容


	/**
	 * Key of the entry collection; its value matches ElcStatementArchiveProp.ENTRYENTITY, while
	 * the E_ keys that follow take the "e_" prefix that ENTRYENTITY itself lacks.
	 */
	public static final String ENTRYENTITY = "entryentity";

	/**
	 * E_ACCOUNTBANK and E_CURRENCY repeat header fields at entry level, and with the prefix
	 * "e_currency" never clashes with the "currency" of HEAD_CURRENCY.
	 */
	public static final String E_ACCOUNTBANK = "e_accountbank"; // 收款人账号
	public static final String E_CURRENCY = "e_currency"; // 账户币种
	public static final String E_BOOKJOURNAL = "e_bookjournal"; // 记账流水号
	public static final String E_BOOKDATE = "e_bookdate"; // 记账日期
	public static final String E_BOOKTIME = "e_booktime"; // 记账时间
	public static final String E_DEBITAMOUNT = "e_debitamount"; // 借方金额
	public static final String E_CREDITAMOUNT = "e_creditamount"; // 贷方金额
	public static final String E_CREDITMARK = "e_creditmark"; // 借贷标识
	public static final String E_BALANCEDIRECTION = "e_balancedirection"; // 余额方向
	public static final String E_ACCTAMOUNT = "e_acctamount"; // 账户余额
	public static final String E_OPPOSITEACCT = "e_oppositeacct"; // 付方账号
	public static final String E_OPPOSITEACCTNAME = "e_oppositeacctname"; // 付方户名
	public static final String E_OPPOSITEBANK = "e_oppositebank"; // 收款人开户行
	public static final String E_REMARK = "e_remark"; // 摘要
	public static final String E_ELECRECEIPTNO = "e_elecreceiptno"; // 电子回单号
	public static final String E_BIZPRODUCT = "e_bizproduct"; // 业务种类
	public static final String E_SOURCEDOCUMENT = "e_sourcedocument"; // 原始凭证
	public static final String E_SOURCEDOCUMENTNO = "e_sourcedocumentno"; // 原始凭证号
	public static final String E_TRANSACTIONCODE = "e_transactioncode"; // 交易代码
	public static final String E_BOOKKEEPER = "e_bookkeeper"; // 记账操作员
	public static final String E_OTHERBOOKINFO = "e_otherbookinfo"; // 其他记账信息
	public static final String E_ISMATCHDETAIL = "e_ismatchdetail"; // 是否已匹配流水
	public static final String E_TRANSDETAILNO = "e_transdetailno"; // 流水号
	public static final String E_BUSINESSSERIALNUMBER = "e_businessserialnumber"; // 流水描述
	public static final String E_ISCHECK = "e_ischeck"; // 选中

	// 按钮
	public static final String OP_PRINTPREVIEW = "printpreview";// 打印预览
	/**
	 * Operation keys have no prefix in their values, so "printpreview" and "viewstatement" are the
	 * exact strings an operation check must match.
	 */
	public static final String OP_VIEWSTATEMENT = "viewstatement";// 查看回单

	/**
	 * The creation and modification keys use the plain field names "createtime", "creator",
	 * "modifytime" and "modifier", with no prefix in the value.
	 */
	public static final String HEAD_CREATETIME = "createtime";
	public static final String HEAD_CREATOR = "creator";
	public static final String HEAD_MODIFYTIME = "modifytime";
	public static final String HEAD_MODIFIER = "modifier";

	//下载附件
	public static final String FILEIMPORT = "fileimport";
	/**
	 * URLENTRY names a second entry collection besides ENTRYENTITY; E_FILESERVICEPATH and
	 * E_FILESUFFIX also use the "e_" prefix, so the prefix alone does not show which collection a
	 * key belongs to.
	 */
	public static final String URLENTRY = "urlentry";
	public static final String E_FILESERVICEPATH = "e_fileservicepath";
	public static final String E_FILESUFFIX = "e_filesuffix";

	
}
