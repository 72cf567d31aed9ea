/*
 * Post-processes the "ar_busbill" target bills after a conversion run. The bills are first grouped
 * by organization id and passed, with the conversion rule, to InitConvertHelper. Each bill then
 * has its receiving org adjusted. For bills that have an org, defaults are filled and each entry
 * line is handled in one of two ways: it either gets only its quantity and unit-conversion fields,
 * or it is repriced through one of four price calculators wrapped in a local-currency calculator.
 * Repriced lines feed the header totals and open balances, and all bills are then passed to
 * BookDateHelper in one call.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.PriceTotalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;

/**
 * Conversion plugin whose only event handler is afterConvert; the org-enable check below is a
 * private helper.
 */
public class BillToBusArConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Runs once per conversion over every converted "ar_busbill" entity, mutating the target bills
     * in place before they are returned.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ar_busbill");
        // Collects every bill seen in the second loop, including those without an org, so the
        // book-date step at the end covers all of them.
        Set<DynamicObject> arBusBills = new HashSet<>(entities.length);
        // Groups bills by org id; the initial capacity of 4 is only a sizing hint.
        Map<Long, List<DynamicObject>> billByOrgId = new HashMap<>(4);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            Long orgId = bill.getLong("org.id");
            // Bills with no org (id 0) are left out of the grouping but are still processed in the
            // loop below.
            if (orgId == 0L) {
                continue;
            }
            List<DynamicObject> bills = billByOrgId.computeIfAbsent(orgId, key -> {
                return new ArrayList<>(64);
            });
            bills.add(bill);
        }
        // Runs after grouping is complete, so the helper receives the full map of bills per org
        // before any amounts are recalculated.
        new InitConvertHelper("ar_init", getRule(), billByOrgId);
        // One query helper is shared by all entries of all bills for conversion-rate lookups.
        QueryUtil queryUtil = new QueryUtil();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject apBusBill = entity.getDataEntity();
            arBusBills.add(apBusBill);
            DynamicObject org = apBusBill.getDynamicObject("org");
            DynamicObject recorg = apBusBill.getDynamicObject("recorg");
            // These two checks leave recorg set only when it is a fisbankroll org. Example: an
            // empty recorg with a fisbankroll org becomes that org. If neither is fisbankroll,
            // recorg ends up null.
            if (ObjectUtils.isEmpty(recorg) || !recorg.getBoolean("fisbankroll")) {
                apBusBill.set("recorg", org);
                recorg = org;
            }
            if (!ObjectUtils.isEmpty(recorg) && !recorg.getBoolean("fisbankroll")) {
                apBusBill.set("recorg", null);
            }
            // Only bills with an org get defaults and repricing; a bill without one keeps its
            // converted amounts untouched.
            if (!ObjectUtils.isEmpty(org)) {
                DynamicObject bascur = apBusBill.getDynamicObject("basecurrency");
                // Header base-currency precision rounds local amounts, while the bill currency
                // precision below rounds document-currency amounts.
                int baseprecision = bascur.getInt("amtprecision");
                int precision = apBusBill.getInt("currency.amtprecision");
                if (apBusBill.get("duedate") == null) {
                    apBusBill.set("duedate", new Date());
                }
                // The source financial bill id is reset to 0 on every converted bill.
                apBusBill.set("srcfinbillid", 0L);
                DynamicObjectCollection entries = apBusBill.getDynamicObjectCollection("entry");
                boolean includeTax = apBusBill.getBoolean("isincludetax");
                boolean ispricetotal = apBusBill.getBoolean("ispricetotal");
                BigDecimal exchangeRate = apBusBill.getBigDecimal("exchangerate");
                String quotation = apBusBill.getString("quotation");
                // A zero exchange rate forces the quotation to "0" before it reaches the local
                // calculator.
                if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    quotation = "0";
                }
                // Running header totals, summed only from lines that take the repricing branch;
                // gift lines add nothing.
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal localamt = BigDecimal.ZERO;
                BigDecimal tax = BigDecimal.ZERO;
                BigDecimal taxlocamt = BigDecimal.ZERO;
                BigDecimal pricetaxtotal = BigDecimal.ZERO;
                BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
                for (DynamicObject entry : entries) {
                    boolean isPresent = entry.getBoolean("e_ispresent");
                    BigDecimal price = entry.getBigDecimal("e_unitprice");
                    BigDecimal priceTax = entry.getBigDecimal("e_taxunitprice");
                    // priced gift lines on a total-priced bill only get quantities and unit conversion filled
                    if (ispricetotal && isPresent && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                        // A null quantity counts as zero so the base-unit quantity can still be
                        // derived.
                        BigDecimal quantity = entry.getBigDecimal("e_quantity");
                        if (quantity == null) {
                            quantity = BigDecimal.ZERO;
                        }
                        BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                        // A stored coefficient is kept as is; only a null or zero one is replaced,
                        // and only then written back.
                        boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
                        DynamicObject material = entry.getDynamicObject("e_material");
                        DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                        DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
                        if (!ObjectUtils.isEmpty(material)) {
                            if (ObjectUtils.isEmpty(baseUnit)) {
                                // A missing base unit is taken from the material and stored on the
                                // line, and the measure unit then defaults to that base unit for
                                // the rate lookup.
                                baseUnit = material.getDynamicObject("baseunit");
                                entry.set("e_baseunit", baseUnit);
                            }
                            if (measureUnit == null) {
                                measureUnit = baseUnit;
                            }
                            if (covertRateIsEmpty) {
                                covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                            }
                        } else if (covertRateIsEmpty) {
                            // Without a material there is nothing to look up, so an empty
                            // coefficient becomes 1.
                            covertRate = BigDecimal.ONE;
                        }
                        if (covertRateIsEmpty) {
                            entry.set("e_unitcoefficient", covertRate);
                        }
                        BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                        // Base-unit quantity is only derived when it is absent or zero, so
                        // converted values survive.
                        if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                            entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
                        }
                        // Open quantities start equal to the full line quantity.
                        entry.set("e_uninvoicedqty", quantity);
                        entry.set("e_unwoffqty", quantity);
                        entry.set("e_unconfirmqty", quantity);
                        entry.set("e_unrelateinvqty", quantity);
                    } else {
                        PriceLocalCalculator localCalculator = null;
                        IPriceCalculate calculator = null;
                        BigDecimal qty = entry.getBigDecimal("e_quantity");
                        BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
                        String discountMode = entry.getString("e_discountmode");
                        BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
                        // A TOTAL discount with a nonzero rate derives the discount amount per
                        // unit times quantity. Example: rate 2, qty 10, precision 2 gives 20.00
                        // when tax is included. When tax is excluded, a 13 tax rate gives 2 × 10 ×
                        // 1.13 = 22.60.
                        if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                            if (includeTax) {
                                entry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                            } else {
                                entry.set("e_discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision, RoundingMode.HALF_UP));
                            }
                        }
                        // Reads back the discount amount, either just derived or carried over from
                        // conversion, for the calculator.
                        BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
                        // The tax-included and total-priced flags pick exactly one of four
                        // calculators: tax unit price, unit price, tax-exclusive total, or
                        // tax-inclusive total. All four combinations are covered, so calculator is
                        // never null here.
                        if (includeTax && !ispricetotal) {
                            BigDecimal taxUnitPrice = entry.getBigDecimal("e_taxunitprice");
                            calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                        } else if (!includeTax && !ispricetotal) {
                            BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
                            calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                        } else if (!includeTax && ispricetotal) {
                            BigDecimal entryAmount = entry.getBigDecimal("e_amount");
                            calculator = new PriceTotalCalculator(qty, entryAmount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                        } else if (includeTax && ispricetotal) {
                            BigDecimal entryRecamount = entry.getBigDecimal("e_recamount");
                            calculator = new PriceTaxTotalCalculator(qty, entryRecamount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                        }
                        // Wraps the document-currency calculator with the exchange rate, base
                        // precision and quotation so a single calculate call yields both document
                        // and local amounts.
                        localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision, quotation);
                        localCalculator.calculate();
                        BigDecimal e_recamount = localCalculator.getPricetaxtotal();
                        BigDecimal e_amountbase = localCalculator.getAmountlocal();
                        BigDecimal e_reclocalamt = localCalculator.getPricetaxtotallocal();
                        BigDecimal e_amount = localCalculator.getAmount();
                        BigDecimal e_tax = localCalculator.getTax();
                        BigDecimal e_taxlocalamt = localCalculator.getTaxlocal();
                        // Header totals accumulate the calculator's rounded line results, so the
                        // header always matches the sum of its repriced lines.
                        amount = amount.add(e_amount);
                        localamt = localamt.add(e_amountbase);
                        tax = tax.add(e_tax);
                        taxlocamt = taxlocamt.add(e_taxlocalamt);
                        pricetaxtotal = pricetaxtotal.add(e_recamount);
                        pricetaxtotallocal = pricetaxtotallocal.add(e_reclocalamt);
                        // Every open or unsettled amount and quantity is initialized to the full
                        // freshly computed value. The tax-inclusive total feeds the invoice,
                        // write-off and relate fields, while the tax-exclusive amount feeds the
                        // unconfirmed amount.
                        entry.set("e_uninvoicedqty", qty);
                        entry.set("e_unwoffqty", qty);
                        entry.set("e_unitprice", localCalculator.getUnitprice());
                        entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
                        entry.set("e_actunitprice", localCalculator.getActunitprice());
                        entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
                        entry.set("e_tax", e_tax);
                        entry.set("e_taxlocalamt", e_taxlocalamt);
                        entry.set("e_discountamount", localCalculator.getDiscountamount());
                        entry.set("e_amount", e_amount);
                        entry.set("e_localamt", e_amountbase);
                        entry.set("e_recamount", e_recamount);
                        entry.set("e_reclocalamt", e_reclocalamt);
                        entry.set("e_unconfirmamt", e_amount);
                        entry.set("e_unconfirmqty", qty);
                        entry.set("e_uninvoicedamt", e_recamount);
                        entry.set("e_uninvoicedlocamt", e_reclocalamt);
                        entry.set("e_unwoffamt", e_recamount);
                        entry.set("e_unwofflocamt", e_reclocalamt);
                        entry.set("e_unwoffnotaxamt", e_amount);
                        entry.set("e_unwoffnotaxlocamt", e_amountbase);
                        entry.set("e_unwofftax", e_tax);
                        entry.set("e_unwofftaxlocal", e_taxlocalamt);
                        entry.set("e_uninvnotaxamt", e_amount);
                        entry.set("e_uninvnotaxlocalamt", e_amountbase);
                        entry.set("e_unrelateinvqty", qty);
                        entry.set("e_unrelateinvamt", e_recamount);
                        entry.set("e_unrelateinvlocamt", e_reclocalamt);
                        // Re-reads quantity with a null-to-zero default for the unit conversion
                        // below, mirroring the gift-line branch.
                        BigDecimal e_quantity = entry.getBigDecimal("e_quantity");
                        if (e_quantity == null) {
                            e_quantity = BigDecimal.ZERO;
                        }
                        // Same coefficient and base-unit filling as the gift-line branch, applied
                        // after repricing.
                        BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                        boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
                        DynamicObject material = entry.getDynamicObject("e_material");
                        DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                        DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
                        if (!ObjectUtils.isEmpty(material)) {
                            if (ObjectUtils.isEmpty(baseUnit)) {
                                baseUnit = material.getDynamicObject("baseunit");
                                entry.set("e_baseunit", baseUnit);
                            }
                            if (measureUnit == null) {
                                measureUnit = baseUnit;
                            }
                            if (covertRateIsEmpty) {
                                covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                            }
                        } else if (covertRateIsEmpty) {
                            covertRate = BigDecimal.ONE;
                        }
                        if (covertRateIsEmpty) {
                            entry.set("e_unitcoefficient", covertRate);
                        }
                        BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                        if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                            entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(e_quantity, covertRate, baseUnit));
                        }
                    }
                }
                // Header amounts are overwritten even when no line was repriced, in which case
                // they become zero. Each open balance equals its matching total.
                apBusBill.set("amount", amount);
                apBusBill.set("localamt", localamt);
                apBusBill.set("tax", tax);
                apBusBill.set("taxlocamt", taxlocamt);
                apBusBill.set("recamount", pricetaxtotal);
                apBusBill.set("reclocalamt", pricetaxtotallocal);
                apBusBill.set("uninvoicedamt", pricetaxtotal);
                apBusBill.set("uninvoicedlocamt", pricetaxtotallocal);
                apBusBill.set("unwoffamt", pricetaxtotal);
                apBusBill.set("unwofflocamt", pricetaxtotallocal);
                apBusBill.set("unwoffnotaxamt", amount);
                apBusBill.set("unwoffnotaxlocamt", localamt);
                apBusBill.set("unwofftax", tax);
                apBusBill.set("unwofftaxlocal", taxlocamt);
                apBusBill.set("unrelateinvamt", pricetaxtotal);
                apBusBill.set("unrelateinvlocamt", pricetaxtotallocal);
            }
        }
        // Called once with every bill from the loop, after all repricing.
        BookDateHelper.setBookDate(arBusBills.toArray(new DynamicObject[0]), true);
    }

    /**
     * Looks up the org by id in the supplied map. An org missing from the map is silently
     * accepted. A disabled org raises a KDBizException with a localized message naming the org.
     */
    private void chechOrgEnable(DynamicObject org, Map<Object, DynamicObject> orgs) {
        Long orgPk = org.getLong("id");
        DynamicObject orgInfo = orgs.get(orgPk);
        if (ObjectUtils.isEmpty(orgInfo)) {
            return;
        }
        boolean isEnable = orgInfo.getBoolean("enable");
        if (!isEnable) {
            // The message template takes the org's localized name as its only argument.
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%1$s已被禁用，请到业务单元启用后再试。", "BillToBusArConvertPlugin_0", "bos-ext-fi", new Object[0]), org.getLocaleString("name").getLocaleValue()));
        }
    }
}
