/*
 * Completes target bills after a conversion by recomputing entry and header amounts,
 * local-currency amounts, base-unit quantities and confirmation rates. initVariable must run
 * first, because it records the target entity name that afterConvert uses to find the bills.
 * afterConvert groups the bills by organization id and hands that map to InitConvertHelper. It
 * then walks every bill's "entry" rows, writing per-row results and summing them into header
 * fields. Finally it passes all bills to BookDateHelper. The getLocalAmt helper turns an
 * original-currency amount into a base-currency amount, based on the quotation mode.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.ext.fi.util.price.FXPriceLocalCalculator;

/**
 * 应收确认单初始化转单插件
 * 回写金额等字段
 */
public class RevcfmbillConvertPlugin extends AbstractConvertPlugIn {
    protected DynamicObject init = null;
    /**
     * Set only in initVariable and read in afterConvert to select the target data entities; if
     * afterConvert ran first, this would still be null.
     */
    private String targetEntityNumber;

    @Override
    public void initVariable(final InitVariableEventArgs e) {
        this.targetEntityNumber = this.getTgtMainType().getName();
    }

    /**
     * Two passes over the same target entities: the first builds the per-organization map for
     * InitConvertHelper, the second rewrites each bill's fields in place.
     */
    @Override
    public void afterConvert(final AfterConvertEventArgs e) {
        // 获取目标单实体集合
        final ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

        // 遍历应收确认单集合（目标单），按组织分组
        final ExtendedDataEntity[] entities = entitySet.FindByEntityKey(this.targetEntityNumber);
        final Map<Long, List<DynamicObject>> revcfmBillByOrgId = new HashMap<>(4);
        for (final ExtendedDataEntity extEntity : entities) {
            final DynamicObject bill = extEntity.getDataEntity();
            final Long orgId = bill.getLong("org.id");
            // Bills whose org id is 0 are left out of the grouping only; the second loop still
            // processes them if their org object is present.
            if (orgId == 0L) {
                continue;
            }

            List<DynamicObject> revcfmBillList = revcfmBillByOrgId.computeIfAbsent(orgId, k -> new ArrayList<>(64));
            revcfmBillList.add(bill);
        }

        // The instance is not kept, so whatever InitConvertHelper does with the grouped bills
        // happens inside its constructor, before any amounts below are recomputed.
        new InitConvertHelper("ar_init", this.getRule(), revcfmBillByOrgId);

        // 回写金额等字段
        final QueryUtil queryUtil = new QueryUtil();
        // Each bill is added before the empty-org check, so bills skipped at the next step still
        // get their book date set at the end.
        Set<DynamicObject> revcfmBills = new HashSet<>(entities.length);

        for (final ExtendedDataEntity entity : entities) {
            final DynamicObject bill = entity.getDataEntity();
            revcfmBills.add(bill);

            // 组织
            final DynamicObject org = bill.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }

            // 币别精度
            final int precision = bill.getInt("currency.amtprecision");
            final int basePrecision = bill.getInt("basecurrency.amtprecision");

            // 明细集合
            final DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");

            // 汇率，折算方式
            final BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
            // Only "1" is treated as indirect quoting by getLocalAmt (divide by rate); any other
            // value multiplies.
            String quotation = bill.getString("quotation");
            // 汇率为0时，认作直接汇率
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                // Forcing direct quoting for a zero rate keeps getLocalAmt on the multiply path,
                // so it returns zero instead of dividing by zero.
                quotation = "0";
            }
            final boolean includeTax = bill.getBoolean("isincludetax");

            // 分录合计栏每行
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal pricetaxtotal = BigDecimal.ZERO;
            BigDecimal localamt = BigDecimal.ZERO;
            BigDecimal taxlocalamt = BigDecimal.ZERO;
            BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
            BigDecimal confirmamt = BigDecimal.ZERO;
            BigDecimal confirmlocamt = BigDecimal.ZERO;

            // 确认率栏
            BigDecimal quantity = BigDecimal.ZERO;
            BigDecimal confirmQty = BigDecimal.ZERO;

            // The header totals declared above are running sums of the per-row values computed in
            // this loop, and they are written to the bill after it.
            for (final DynamicObject entry : entries) {
                // 原币
                final BigDecimal e_amount = entry.getBigDecimal("e_amount");
                amount = amount.add(e_amount);
                final BigDecimal e_tax = entry.getBigDecimal("e_tax");
                tax = tax.add(e_tax);
                final BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");

                pricetaxtotal = pricetaxtotal.add(e_pricetaxtotal);
                // 本位币金额（取现有e_amount,e_tax,折扣额,使用汇率,币别精度,折算方式计算）
                // 折算方式：直接标价为乘以汇率，间接标价为除以汇率
                final BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
                // The row's local amount, local tax and local price-tax total all come from this
                // calculator at base-currency precision, and the confirmed-amount branch below
                // reuses them on full confirmation.
                final FXPriceLocalCalculator localCalculator = new FXPriceLocalCalculator(includeTax,
                        e_tax,
                        e_amount,
                        discountAmt,
                        exchangeRate,
                        basePrecision,
                        BigDecimal.ZERO,
                        quotation);
                localCalculator.calculate();
                final BigDecimal e_localamt = localCalculator.getAmountLocal();
                localamt = localamt.add(e_localamt);
                entry.set("e_localamt", e_localamt);

                final BigDecimal e_taxlocalamt = localCalculator.getTaxLocal();
                taxlocalamt = taxlocalamt.add(e_taxlocalamt);
                entry.set("e_taxlocalamt", e_taxlocalamt);

                final BigDecimal e_pricetaxtotalbase = localCalculator.getPriceTaxTotalLocal();
                pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);
                entry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);

                // Unverified quantity starts equal to the confirmed quantity as read from the row.
                entry.set("e_unverifyqty", entry.getBigDecimal("e_confirmqty")); // 确认数量

                // 汇总确认率栏
                BigDecimal e_quantity = entry.getBigDecimal("e_quantity");
                // A missing quantity counts as zero, so it adds nothing to the total and skips the
                // unit-price step below.
                if (e_quantity == null) {
                    e_quantity = BigDecimal.ZERO;
                }
                quantity = quantity.add(e_quantity);

                // 单价
                if (e_quantity.compareTo(BigDecimal.ZERO) != 0) {
                    // Unit prices keep 10 decimals; for example, amount 100 over quantity 3 gives
                    // 33.3333333333.
                    entry.set("e_actunitprice", e_amount.divide(e_quantity, 10, RoundingMode.HALF_UP));
                    entry.set("e_acttaxunitprice", e_pricetaxtotal.divide(e_quantity, 10, RoundingMode.HALF_UP));
                }

                // 基本单位转换的时候
                // 换算率为0或者为空时，从商品的全局转换率带出，没有物料时，换算率默认为1
                BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                // A conversion rate that is null or zero is treated as unset, and only then is it
                // derived.
                boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
                final DynamicObject material = entry.getDynamicObject("e_material");
                DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = entry.getDynamicObject("e_baseunitid");
                if (!ObjectUtils.isEmpty(material)) {
                    // With a material but no base unit on the row, the material's base unit is
                    // copied onto the row so later quantity conversions have a unit.
                    if (ObjectUtils.isEmpty(baseUnit)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        entry.set("e_baseunitid", baseUnit);
                    }
                    if (measureUnit == null) {
                        // With no pricing unit, the base unit is used, so the rate lookup below
                        // runs from the base unit to itself.
                        measureUnit = baseUnit;
                    }
                    if (covertRateIsEmpty) {
                        covertRate = queryUtil.getConvertRate(material.getLong("id"),
                                measureUnit.getLong("id"),
                                baseUnit.getLong("id"));
                    }
                } else {
                    if (covertRateIsEmpty) {
                        covertRate = BigDecimal.ONE;
                    }
                }
                // The derived rate is written back only when the row had none, so a nonzero rate
                // already present is kept.
                if (covertRateIsEmpty) {
                    entry.set("e_unitcoefficient", covertRate);
                }

                // 基本单位数量 (基本数量=本原单计价数量*换算率,)
                if (entry.getBigDecimal("e_baseunitqty").compareTo(BigDecimal.ZERO) == 0) {
                    entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(e_quantity, covertRate, baseUnit));
                }

                // 已确认计价单位数量
                final BigDecimal e_confirmQty = entry.getBigDecimal("e_confirmqty");
                confirmQty = confirmQty.add(e_confirmQty);

                // 已确认基本单位数量=本次确认数量*换算率
                if (entry.getBigDecimal("e_confirmBaseQty").compareTo(BigDecimal.ZERO) == 0) {
                    entry.set("e_confirmBaseQty", InitConvertHelper.getBaseunitqty(e_confirmQty, covertRate, baseUnit));
                }
                final BigDecimal e_confirmBaseQty = entry.getBigDecimal("e_confirmbaseqty");
                entry.set("e_unverifybaseqty", e_confirmBaseQty);

                // 原币确认金额
                BigDecimal e_confirmAmt = entry.getBigDecimal("e_confirmamt");
                // 税率
                final BigDecimal taxrate = entry.getBigDecimal("e_taxrate").divide(new BigDecimal("100"));

                BigDecimal e_confirmTax;
                BigDecimal e_confirmPriceTaxTotal;
                BigDecimal e_confirmLocAmt;
                BigDecimal e_confirmLocTax;
                BigDecimal e_confirmLocPriceTaxTotal;

                // When the confirmed amount equals the row amount, the row's own original and
                // local figures are reused, so a fully confirmed row matches its totals exactly,
                // with no fresh rounding.
                if (e_confirmAmt.compareTo(e_amount) == 0) {
                    // 全部确认时直接取分录金额
                    e_confirmAmt = e_amount;
                    e_confirmTax = e_tax;
                    e_confirmPriceTaxTotal = e_pricetaxtotal;

                    e_confirmLocAmt = e_localamt;
                    e_confirmLocTax = e_taxlocalamt;
                    e_confirmLocPriceTaxTotal = e_pricetaxtotalbase;
                } else {

                    if (includeTax) {
                        e_confirmPriceTaxTotal = entry.getBigDecimal("e_cfmpricetax");
                        // Tax is taken out of the tax-inclusive total at currency precision: a
                        // total of 113 at 0.13 gives 113 × 0.13 / 1.13 = 13.00 tax and an amount
                        // of 100.00.
                        e_confirmTax = e_confirmPriceTaxTotal.multiply(taxrate)
                                .divide(BigDecimal.ONE.add(taxrate), precision, RoundingMode.HALF_UP);
                        e_confirmAmt = e_confirmPriceTaxTotal.subtract(e_confirmTax);

                        // 本位币确认金额按折算方式由原币确认金额计算
                        e_confirmLocPriceTaxTotal = this.getLocalAmt(e_confirmPriceTaxTotal,
                                quotation,
                                exchangeRate,
                                basePrecision);
                        e_confirmLocTax = this.getLocalAmt(e_confirmTax, quotation, exchangeRate, basePrecision);
                        // The local amount is found by subtraction, so local amount plus local tax
                        // always equals the converted local total.
                        e_confirmLocAmt = e_confirmLocPriceTaxTotal.subtract(e_confirmLocTax);
                    } else {
                        e_confirmAmt = entry.getBigDecimal("e_confirmamt");
                        // Excluding tax: an amount of 100 at 0.13 gives 13.00 tax and a total of
                        // 113.00; local figures are converted separately and then added.
                        e_confirmTax = e_confirmAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
                        e_confirmPriceTaxTotal = e_confirmAmt.add(e_confirmTax);

                        e_confirmLocAmt = this.getLocalAmt(e_confirmAmt, quotation, exchangeRate, basePrecision);
                        e_confirmLocTax = this.getLocalAmt(e_confirmTax, quotation, exchangeRate, basePrecision);
                        e_confirmLocPriceTaxTotal = e_confirmLocAmt.add(e_confirmLocTax);
                    }
                }

                entry.set("e_confirmamt", e_confirmAmt);
                confirmamt = confirmamt.add(e_confirmAmt);
                entry.set("e_unverifyamt", e_confirmAmt);

                entry.set("e_confirmlocamt", e_confirmLocAmt);
                confirmlocamt = confirmlocamt.add(e_confirmLocAmt);

                entry.set("e_confirmtax", e_confirmTax);
                entry.set("e_confirmloctax", e_confirmLocTax);
                entry.set("e_cfmpricetax", e_confirmPriceTaxTotal);
                entry.set("e_cfmpricetaxbase", e_confirmLocPriceTaxTotal);

                // The received-side counters start from the confirmed figures: unreceived equals
                // confirmed, and received is zero.
                entry.set("e_unrecqty", e_confirmQty); // 初始化
                entry.set("e_unrecbaseqty", e_confirmBaseQty); // 初始化
                entry.set("e_recqty", BigDecimal.ZERO); // 初始化
                entry.set("e_recbaseqty", BigDecimal.ZERO); // 初始化

                entry.set("e_unrecamt", e_confirmAmt); // 初始化
                entry.set("e_recamt", BigDecimal.ZERO); // 初始化

                // The rate stays 100 when both the row amount and the quantity are zero; otherwise
                // quantity takes priority, so confirming 3 of 4 gives 75.00, and with no quantity
                // 50 of 200 gives 25.00.
                BigDecimal e_confirmRate = new BigDecimal(100);
                if (e_amount.compareTo(BigDecimal.ZERO) != 0 || e_quantity.compareTo(BigDecimal.ZERO) != 0) {

                    if (e_quantity.compareTo(BigDecimal.ZERO) != 0) {
                        e_confirmRate = e_confirmQty.multiply(BigDecimal.valueOf(100L))
                                .divide(e_quantity, 2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        e_confirmRate = e_confirmAmt.multiply(BigDecimal.valueOf(100L))
                                .divide(e_amount, 2, BigDecimal.ROUND_HALF_UP);
                    }
                }
                entry.set("e_confirmrate", e_confirmRate);
            }
            /** 金额 **/
            bill.set("amount", amount);
            bill.set("localamt", localamt);

            /** 税额 **/
            bill.set("tax", tax);
            bill.set("taxlocamt", taxlocalamt);

            /** 含税总金额 **/
            bill.set("pricetaxtotal", pricetaxtotal);
            bill.set("pricetaxtotalbase", pricetaxtotalbase);
            /** 本次确认金额 **/
            bill.set("confirmamt", confirmamt);
            bill.set("confirmlocamt", confirmlocamt);

            /** 未核销金额 **/
            bill.set("unverifyamt", confirmamt);

            // 计算确认率
            BigDecimal confirmRate = new BigDecimal(100);
            // Same rule as the row-level rate, applied to the summed quantity and amount, so the
            // header rate is not an average of the row rates.
            if (amount.compareTo(BigDecimal.ZERO) != 0 || quantity.compareTo(BigDecimal.ZERO) != 0) {

                if (quantity.compareTo(BigDecimal.ZERO) != 0) {
                    confirmRate = confirmQty.multiply(BigDecimal.valueOf(100L))
                            .divide(quantity, 2, BigDecimal.ROUND_HALF_UP);
                } else {
                    confirmRate = confirmamt.multiply(BigDecimal.valueOf(100L))
                            .divide(amount, 2, BigDecimal.ROUND_HALF_UP);
                }
            }
            bill.set("confirmrate", confirmRate);
        }

        // Runs once, after every bill has been recomputed, over all bills including those skipped
        // for an empty org.
        BookDateHelper.setBookDate(revcfmBills.toArray(new DynamicObject[0]), true);

    }

    /**
     * Converts at the given precision with HALF_UP rounding: at rate 7 and precision 2, the direct
     * mode gives 100 → 700.00 and the indirect mode ("1") gives 100 → 14.29.
     */
    private BigDecimal getLocalAmt(final BigDecimal amount, final String quotation, final BigDecimal exchange,
                                   final int precision) {
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 校验业务组织是否为可用业务组织，如果不可用
     * 提示“组织：业务组织名称已被禁用，请到业务单元启用后再试”。
     */
    private void chechOrgEnable(final DynamicObject org, final Map<Object, DynamicObject> orgs) {
        final Long orgPk = org.getLong("id");
        // The map is keyed by org id, and an org that is not in it passes without a check.
        final DynamicObject orgInfo = orgs.get(orgPk);

        if (ObjectUtils.isEmpty(orgInfo)) {
            return;
        }

        final boolean isEnable = orgInfo.getBoolean("enable");

        if (!isEnable) {
            // The localized message is filled with the org's locale name; throwing KDBizException
            // stops the operation.
            throw new KDBizException(
                    String.format(ResManager.loadKDString("组织：%1$s已被禁用，请到业务单元启用后再试。",
                            "RevcfmbillConvertPlugin_0",
                            "bos-ext-fi",
                            new Object[0]), org.getLocaleString("name").getLocaleValue()));
        }
    }
}
