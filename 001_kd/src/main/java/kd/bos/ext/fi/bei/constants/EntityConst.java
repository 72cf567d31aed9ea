/*
 * Holds the entity key strings for bank accounts, currency and the cash and bank bills, so code
 * can name an entity by its key without repeating the literal.
 */
package kd.bos.ext.fi.bei.constants;

public class EntityConst {
    /**
     * 基础资料-银行账号
     */
    public static final String ENTITY_ACCOUNTBANK = "bd_accountbanks";
    /**
     * 基础资料-币别
     */
    public static final String ENTITY_CURRENCY = "bd_currency";
    /**
     * 单据名称-银行日记账
     */
    public static final String ENTITY_BANKJOURNAL = "cas_bankjournal";
    /**
     * 单据名称-收款单
     */
    public static final String ENTITY_COMMONRECEIVINGBILL = "cas_recbill";
    /**
     * 单据名称-明细流水
     */
    public static final String ENTITY_BEIDETAIL = "bei_transdetail";
    /**
     * 单据名称-代发工资
     */
    public static final String ENTITY_AGENTPAYBILL = "cas_agentpaybill";
    /**
     * 单据名称-电子回单
     */
    public static final String ENTITY_RECEIPT = "bei_elecreceipt";
    /**
     * 单据名称-智能付款申请单
     */
    public static final String ENTITY_BEI_INTELPAY = "bei_intelpay";
    /**
     * Key bei_intelrec, declared directly after the bei_intelpay key.
     */
    public static final String ENTITY_BEI_INTELREC = "bei_intelrec";
    /**
     * 单据名称-行内转账上传
     */
    public static final String ENTITY_FCA_TRANSUPBILL = "fca_transupbill";
    /**
     * 单据名称-行内转账下载
     */
    public static final String ENTITY_FCA_TRANSDOWNBILL = "fca_transdownbill";
    /**
     * 单据名称-转账申请单
     */
    public static final String ENTITY_CAS_TRANSFERAPPLY = "cas_transferapply";

    /**
     * 单据名称-电子对账单
     */
    public static final String ENTITY_BEI_ELECSTATEMENT = "bei_elecstatement";

    /**
     * Keys for the bei_bankagentpay, bei_bankpaybill, bei_banktransupbill and
     * bei_banktransdownbill entities.
     */
    public static final String ENTITY_BANKAGENTPAY="bei_bankagentpay";
    public static final String ENTITY_BANKPAYINGBILL="bei_bankpaybill";
    public static final String ENTITY_BANKTRANSUPBILL="bei_banktransupbill";
    public static final String ENTITY_BANKTRANSDOWNBILL="bei_banktransdownbill";
    /**
     * Holds the same value as ENTITY_BEIDETAIL, so both constants name the bei_transdetail entity
     * and either can be used.
     */
    public static final String ENTITY_TRANSDETAIL="bei_transdetail";

    /**
     * Differs from bei_transdetail by its _cas suffix, so it names a separate entity key.
     */
    public static final String ENTITY_TRANSDETAIL_CAS = "bei_transdetail_cas";

    /**
     * The key bei_betransdetail_imp is a separate entity from bei_transdetail.
     */
    public static final String ENTITY_TRANSDETAIL_IMP = "bei_betransdetail_imp";

    /**
     * 单据名称-银行余额表
     */
    public static final String ENTITY_BANKBALANCE = "bei_bankbalance";

    public static final String ENTITY_PAYMENTBILL = "cas_paybill";

    /**
     * 电子回单缺失记录表
     */
    public static final String ENTITY_MISSRECORD ="bei_missingreord";

}
