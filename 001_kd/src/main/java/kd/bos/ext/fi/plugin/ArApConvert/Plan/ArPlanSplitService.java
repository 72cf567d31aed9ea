/*
 * Adapts PlanSplitService to receivable bills. Each constructor forwards to the matching
 * superclass constructor, and initParams then overwrites the inherited field-name settings with
 * receivable identifiers. Because that assignment follows super(...), anything the superclass
 * constructor does itself still sees the names as they were before this subclass set them.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应收还款计划分录拆分服务类
 */
public class ArPlanSplitService extends PlanSplitService {

    public ArPlanSplitService(DynamicObject finBill, DynamicObject scheme) {
        super(finBill, scheme);
        initParams();
    }

    public ArPlanSplitService(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject scheme) {
        super(finBill, detailEntries, scheme);
        initParams();
    }

    public ArPlanSplitService(DynamicObject finBill, List<String> dimensions) {
        super(finBill, dimensions);
        initParams();
    }

    /**
     * The core bill type and number fields carry an e_ prefix here, unlike the payable subclass.
     */
    private void initParams() {
        detailEntryName = "entry";//明细分录界面标识
        detailPriceTaxTotalName = "e_recamount";//明细原币含税金额字段
        detailPriceTaxTotalLocalName = "e_reclocalamt";//明细本位币金额字段
        priceTaxTotalName = "recamount";//单据头原币含税金额字段
        priceTaxTotalLocalName = "reclocalamt";//单据头本位币金额字段
        paycondName = "paycond";//付款协议字段
        detailCoreBillTypeName = "e_corebilltype";//核心单据类型字段
        detailCoreBillTypeValue = "sm_salorder";//核心单据类型值
        detailCoreBillNo = "e_corebillno";//核心单据编号字段
        detailCoreBillId = "corebillid";//核心单据id字段
    }
}
