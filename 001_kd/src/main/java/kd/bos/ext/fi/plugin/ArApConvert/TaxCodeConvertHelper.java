/*
 * Tax helpers for AR/AP conversion: one reads from the app parameter whether an organisation uses
 * tax codes, the other copies each detail row's tax rate from its referenced tax code. Field names
 * switch between the receivable and payable layouts by entity name.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;

/**
 * 税码帮助类：核算增值税的组织，明细税率取税码(税率基础资料)上的税率
 */
public class TaxCodeConvertHelper {

    /**
     * 组织是否核算增值税：应收、应付系统参数 ar_enabletaxcode / ap_enabletaxcode
     */
    public static boolean isNeedTax(long orgId, boolean isAr) {
        Object enableTaxCode = SystemParameterHelper.getAppParameter(isAr ? SystemParameterHelper.AR_APPID
                : SystemParameterHelper.AP_APPID, orgId, isAr ? "ar_enabletaxcode" : "ap_enabletaxcode");
        // Accepts a Boolean true or any value whose string form is exactly "true"; null, false and
        // other strings give false.
        return Boolean.TRUE.equals(enableTaxCode) || "true".equals(String.valueOf(enableTaxCode));
    }

    /**
     * 按明细的税码设置税率：应收单明细 entry.e_taxrateid -> e_taxrate，应付单明细 detailentry.taxrateid -> taxrate
     */
    public static void setDetailEntryTax(DynamicObject finBill) {
        boolean isAr = "ar_finarbill".equals(finBill.getDataEntityType().getName());
        String entryName = isAr ? "entry" : "detailentry";
        String taxCodeName = isAr ? "e_taxrateid" : "taxrateid";
        String taxRateName = isAr ? "e_taxrate" : "taxrate";
        // Rows without a tax code keep their current rate.
        for (DynamicObject detailEntry : finBill.getDynamicObjectCollection(entryName)) {
            DynamicObject taxCode = detailEntry.getDynamicObject(taxCodeName);
            if (taxCode != null) {
                detailEntry.set(taxRateName, taxCode.getBigDecimal("taxrate"));
            }
        }
    }
}
