/*
 * Configures the shared plan-split logic of PlanSplitService for payable bills by assigning
 * payable field identifiers to inherited fields. Each constructor passes its arguments to the
 * matching superclass constructor and then calls initParams, so the names are only set after the
 * superclass constructor has returned.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应付还款计划分录拆分服务类
 */
public class ApPlanSplitService extends PlanSplitService {

    public ApPlanSplitService(DynamicObject finBill, DynamicObject scheme) {
        super(finBill, scheme);
        initParams();
    }

    public ApPlanSplitService(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject scheme) {
        super(finBill, detailEntries, scheme);
        initParams();
    }

    public ApPlanSplitService(DynamicObject finBill, List<String> dimensions) {
        super(finBill, dimensions);
        initParams();
    }

    /**
     * Against the receivable subclass, only the entry, amount and core bill fields differ; paycond
     * and corebillid are the same.
     */
    private void initParams() {
        detailEntryName = "detailentry";
        detailPriceTaxTotalName = "e_pricetaxtotal";
        detailPriceTaxTotalLocalName = "e_pricetaxtotalbase";
        priceTaxTotalName = "pricetaxtotal";
        priceTaxTotalLocalName = "pricetaxtotalbase";
        paycondName = "paycond";
        detailCoreBillTypeName = "corebilltype";
        detailCoreBillTypeValue = "pm_purorderbill";
        detailCoreBillNo = "corebillno";
        detailCoreBillId = "corebillid";
    }
}
