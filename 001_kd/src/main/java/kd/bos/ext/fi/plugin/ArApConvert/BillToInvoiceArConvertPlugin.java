/*
 * Recalculates the amounts on receivable invoices produced by a conversion. For each target
 * "ar_invoice" entity whose org is set, it runs the InitConvertHelper exchange-rate check and
 * builds an InitConvertHelper. Each entry line then gets a price calculator, chosen by whether the
 * invoice includes tax, wrapped in a local-currency calculator. The recomputed line prices,
 * discounts and amounts are written back to the entry, and the line amounts are summed into the
 * invoice header totals. A private helper throws a business exception when an org's looked-up
 * record is marked disabled.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BillToInvoiceArConvertPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(BillToInvoiceArConvertPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        BillEntityType srcMainType = getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only target entities under the "ar_invoice" key are processed, and any other converted
        // entities are left as produced.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ar_invoice");
        for (ExtendedDataEntity entity : entities) {
            logger.info(String.format("ConvertPlugin source[%s]", entity.getValue("sourcebillno")));
            DynamicObject invoice = entity.getDataEntity();
            DynamicObject org = invoice.getDynamicObject("org");
            // An invoice without an org skips all recalculation, so its converted amounts stay
            // unchanged.
            if (!ObjectUtils.isEmpty(org)) {
                InitConvertHelper.checkExRate(getRule(), invoice);
                new InitConvertHelper(org, "ar_init", invoice, srcMainTypeName);
                DynamicObject basecurrency = invoice.getDynamicObject("basecurrency");
                // Two precisions are in play: the local currency's for the local-currency
                // calculator, and the transaction currency's (below) for the line price
                // calculator.
                int localprecision = basecurrency.getInt("amtprecision");
                DynamicObject currency = invoice.getDynamicObject("currency");
                int precision = currency.getInt("amtprecision");
                BigDecimal rate = invoice.getBigDecimal("exchangerate");
                boolean includeTax = invoice.getBoolean("isincludetax");
                // Totals start at zero, so an invoice with no entry lines ends with every header
                // total set to zero.
                BigDecimal tax = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal localamt = BigDecimal.ZERO;
                BigDecimal recamount = BigDecimal.ZERO;
                BigDecimal reclocalamt = BigDecimal.ZERO;
                DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    BigDecimal qty = entry.getBigDecimal("e_quantity");
                    BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
                    String discountMode = entry.getString("e_discountmode");
                    BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
                    BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
                    IPriceCalculate calculator = null;
                    // With tax included, the line's price-tax total is the given figure and the
                    // other values are derived from it; otherwise the unit price is the given
                    // figure.
                    if (includeTax) {
                        BigDecimal pricetaxtotal = entry.getBigDecimal("e_recamount");
                        calculator = new PriceTaxTotalCalculator(qty, pricetaxtotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                    } else {
                        BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
                        calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                    }
                    // The wrapper applies the invoice exchange rate and the local precision to the
                    // chosen calculator; calculate() runs once here, before any result is read.
                    PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localprecision);
                    localCalculator.calculate();
                    BigDecimal e_tax = localCalculator.getTax();
                    BigDecimal e_amount = localCalculator.getAmount();
                    BigDecimal e_localamt = localCalculator.getAmountlocal();
                    BigDecimal e_recamount = localCalculator.getPricetaxtotal();
                    BigDecimal e_reclocalamt = localCalculator.getPricetaxtotallocal();
                    entry.set("e_unitprice", localCalculator.getUnitprice());
                    entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
                    entry.set("e_actunitprice", localCalculator.getActunitprice());
                    entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
                    // The discount amount read above is replaced by the calculator's recomputed
                    // value.
                    entry.set("e_discountamount", localCalculator.getDiscountamount());
                    entry.set("e_tax", e_tax);
                    entry.set("e_amount", e_amount);
                    entry.set("e_localamt", e_localamt);
                    entry.set("e_recamount", e_recamount);
                    entry.set("e_reclocalamt", e_reclocalamt);
                    // The unverified write-off amount starts equal to the line's local-currency
                    // price-tax total.
                    entry.set("e_unverifiedwriteoffamt", e_reclocalamt);
                    // Totals are plain sums of the per-line results, for example line taxes of
                    // 13.00 and 6.50 give a header tax of 19.50.
                    tax = tax.add(e_tax);
                    amount = amount.add(e_amount);
                    localamt = localamt.add(e_localamt);
                    recamount = recamount.add(e_recamount);
                    reclocalamt = reclocalamt.add(e_reclocalamt);
                }
                // Header totals are overwritten rather than added to, so they always equal the
                // sums of the recalculated lines.
                invoice.set("tax", tax);
                invoice.set("amount", amount);
                invoice.set("localamt", localamt);
                invoice.set("recamount", recamount);
                invoice.set("reclocalamt", reclocalamt);
            }
        }
    }

    /**
     * Finds the org's record in the map by its id; an org with no record returns silently, and one
     * whose "enable" flag is false raises a KDBizException whose localized message includes the
     * org's name.
     */
    private void chechOrgEnable(DynamicObject org, Map<Object, DynamicObject> orgs) {
        Long orgPk = org.getLong("id");
        DynamicObject orgInfo = orgs.get(orgPk);
        if (ObjectUtils.isEmpty(orgInfo)) {
            return;
        }
        boolean isEnable = orgInfo.getBoolean("enable");
        if (!isEnable) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%1$s已被禁用，请到业务单元启用后再试。", "BillToInvoiceArConvertPlugin_0", "bos-ext-fi", new Object[0]), org.getLocaleString("name").getLocaleValue()));
        }
    }
}
