/*
 * Reworks each payable business bill produced by a conversion so that its entry prices, amounts
 * and open balances are consistent before saving. It first settles the receiving organization, due
 * date and deductible rates. It then computes each entry's figures with one of four price
 * calculators, chosen by the tax-included and price-total flags and wrapped by a local-currency
 * calculator, and sums them into bill totals. Bills are grouped by organization to build an
 * InitConvertHelper for base-unit quantities, and a shared QueryUtil supplies missing unit
 * conversion rates. After all bills are totalled, invoice business types are filled from each
 * supplier, and bookkeeping dates are set last.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.enums.InvoiceBizTypeEnum;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.PriceTotalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillToBusApConvertPlugin extends AbstractConvertPlugIn {
    /**
     * 发票业务类型过滤用的业务ID
     */
    private static final String bizId = "83bfebc8000002ac";

    /**
     * Works only on target entities keyed "ap_busbill" and writes every change straight into their
     * data entities, so the converted bills carry the results without any return value.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ap_busbill");

        // Deductible rates are loaded once for all entities, keyed by material id, so
        // farmDeductibleRate only does map lookups per entry.
        ArApConvertHelper arApConvertHelper = new ArApConvertHelper();
        // 农产品抵扣率
        Map<Long, BigDecimal> farmRate = arApConvertHelper.getBatchFarmMaterial(entities);

        // The list holds the same DynamicObject instances as the entity set, in the same order, so
        // edits made through it change the target bills themselves.
        List<DynamicObject> busApBills = Stream.of(entities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // 按照OrgID分组
        Map<Long, List<DynamicObject>> billByOrgId = new HashMap<>(4);
        // Bills whose org id is 0 are left out of the grouping only; they still pass through the
        // main loop below.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            Long orgId = bill.getLong("org.id");
            if (orgId == 0L) {
                continue;
            }
            List<DynamicObject> bills = billByOrgId.computeIfAbsent(orgId, orgKey -> new ArrayList<>(64));
            bills.add(bill);
        }

        // 公共逻辑处理
        InitConvertHelper initConvertHelper = new InitConvertHelper("ap_init", getRule(), billByOrgId);

        // One QueryUtil is reused for every conversion-rate lookup across all bills and entries.
        QueryUtil queryUtil = new QueryUtil();
        for (DynamicObject apBusBill : busApBills) {
            // The finance organization is read first because it is the default for the receiving
            // organization.
            DynamicObject org = apBusBill.getDynamicObject("org");

            // 判断收款单位是否是金融组织
            DynamicObject payorg = apBusBill.getDynamicObject("payorg");
            // The receiving organization is replaced by the finance organization whenever it is
            // empty or not a banking organization.
            if (ObjectUtils.isEmpty(payorg) || !payorg.getBoolean("fisbankroll")) {
                // 若单据上的收款单位不是金融组织，则收款单位=财务组织
                apBusBill.set("payorg", org);
                payorg = org;
            }


            // 若收款单位不是金融组织，则收款单位为空
            if (!ObjectUtils.isEmpty(payorg) && !payorg.getBoolean("fisbankroll")) {
                // Example: payorg empty and org not banking gives payorg = org, then this clears
                // it, so the bill ends with no receiving organization; if org is banking it stays
                // set to org.
                apBusBill.set("payorg", null);
            }

            if (ObjectUtils.isEmpty(org)) {
                // A bill without a finance organization keeps the receiving-organization result
                // but skips all amount processing.
                continue;
            }

            // 农产品抵扣
            farmDeductibleRate(apBusBill, farmRate);
            // 到期日
            if (apBusBill.get("duedate") == null) {
                // The due date defaults to the current moment only when it is null; an existing
                // date is kept.
                apBusBill.set("duedate", new Date());
            }

            // The source finance bill id is reset to 0 on every processed bill.
            apBusBill.set("srcfinbillid", 0L);

            // 分录（存货+非存货）
            DynamicObjectCollection entries = apBusBill.getDynamicObjectCollection("entry");
            // 是否含税
            boolean includeTax = apBusBill.getBoolean("isincludetax");
            // 是否价税合计
            boolean ispricetotal = apBusBill.getBoolean("ispricetotal");
            // 币别（原币）
            DynamicObject currency = apBusBill.getDynamicObject("currency");
            // 币别（本位币）
            DynamicObject basecurrency = apBusBill.getDynamicObject("basecurrency");

            // 币别精度
            int precision = currency.getInt("amtprecision");
            // 本位币精度
            int baseprecision = basecurrency.getInt("amtprecision");

            // 汇率：原币转换本币
            BigDecimal exchangeRate = apBusBill.getBigDecimal("exchangerate");
            // 汇率方向
            String quotation = apBusBill.getString("quotation");
            // With a zero exchange rate the quotation passed to the local calculator is forced to
            // "0", whatever the bill held.
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                quotation = "0";
            }


            // Six running totals for the bill, fed only by entries that go through a price
            // calculator; gift entries skipped below add nothing.
            BigDecimal payAmount = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal taxlocal = BigDecimal.ZERO;
            BigDecimal localamt = BigDecimal.ZERO;
            BigDecimal pricetaxtotalbase = BigDecimal.ZERO;


            for (DynamicObject entry : entries) {
                // 赠品选中标记
                boolean isPresent = entry.getBoolean("e_ispresent");
                // 赠品不算金额
                BigDecimal price = entry.getBigDecimal("e_unitprice");
                BigDecimal priceTax = entry.getBigDecimal("e_taxunitprice");
                // In price-total mode, a gift entry with a nonzero unit price or tax unit price
                // skips the price calculation and only gets unit data and open quantities.
                // Example: ispricetotal true, e_ispresent true, e_unitprice 10 skips; with both
                // prices 0 the entry goes through the calculator path instead.
                if (ispricetotal && isPresent && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                    BigDecimal quantity = entry.getBigDecimal("e_quantity");
                    // A null quantity counts as zero for the base-unit quantity and open
                    // quantities.
                    if (quantity == null) {
                        quantity = BigDecimal.ZERO;
                    }

                    BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                    // Emptiness is captured before the rate is replaced, so the later write
                    // happens only when the entry had no usable rate of its own.
                    boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
                    // 物料基本信息
                    DynamicObject material = entry.getDynamicObject("e_material");
                    // 单位
                    DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                    // 基本单位
                    DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");

                    // 非存货
                    if (ObjectUtils.isEmpty(material)) {
                        // 换算率直接设置为1
                        if (covertRateIsEmpty) {
                            // Entries without a material (non-inventory) use a conversion rate of
                            // 1.
                            covertRate = BigDecimal.ONE;
                        }
                    } else {
                        // 基本单位为空设置为material的基本单位
                        if (ObjectUtils.isEmpty(baseUnit)) {
                            // A missing base unit is taken from the material and written back to
                            // the entry.
                            baseUnit = material.getDynamicObject("baseunit");
                            entry.set("e_baseunit", baseUnit);
                        }
                        // 单位为空则设置为baseUnit
                        if (measureUnit == null) {
                            measureUnit = baseUnit;
                        }

                        // 若换算率为空，则通过单位换算率查找表查
                        if (covertRateIsEmpty) {
                            // The rate is looked up by material id, unit id and base unit id; the
                            // unit falls back to the base unit when the entry has none.
                            covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                        }
                    }

                    // An existing nonzero rate on the entry is never overwritten.
                    if (covertRateIsEmpty) {
                        entry.set("e_unitcoefficient", covertRate);
                    }

                    // 基本单位数量为空则计算
                    BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                    if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                        // The base-unit quantity is derived only when it is null or zero, from
                        // quantity, rate and base unit through InitConvertHelper.
                        entry.set("e_baseunitqty", initConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
                    }
                    // Uninvoiced and unwritten-off quantities start at the full entry quantity.
                    entry.set("e_uninvoicedqty", quantity);
                    entry.set("e_unwoffqty", quantity);
                    // Skips the calculators, totals and amount fields for this gift entry.
                    continue;
                }
                // 价格计算器
                IPriceCalculate calculator = null;
                // 数量
                BigDecimal qty = entry.getBigDecimal("e_quantity");
                // 税率
                BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
                // 折扣方式
                String discountMode = entry.getString("e_discountmode");
                // 折扣
                BigDecimal discountRate = entry.getBigDecimal("e_discountrate");

                // 折扣方式为TOTAL时按数量计算折扣额
                if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                    // In TOTAL mode the discount amount is rate × quantity, and when prices
                    // exclude tax it is grossed up by (1 + taxRate/100). Example: rate 2, qty 5,
                    // tax 13, precision 2 gives 10 × 1.13 = 11.30.
                    if (includeTax) {
                        entry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                    } else {
                        entry.set("e_discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))).setScale(precision, RoundingMode.HALF_UP));
                    }
                }

                // 折扣额
                BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");

                // The two flags cover all four combinations, so exactly one calculator is built;
                // each starts from a different field: tax unit price, unit price, amount or
                // price-tax total.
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
                    BigDecimal entryPriceTaxTotal = entry.getBigDecimal("e_pricetaxtotal");
                    calculator = new PriceTaxTotalCalculator(qty, entryPriceTaxTotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                }
                // Adds the local-currency side, using the exchange rate, base-currency precision
                // and quotation, on top of the chosen calculator.
                PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision, quotation);

                // calculate() must run before any getter below, since the getters read its
                // results.
                localCalculator.calculate();

                // 价税合计（原币）
                BigDecimal e_payAmount = localCalculator.getPricetaxtotal();
                // 金额（原币，不含税）
                BigDecimal e_amount = localCalculator.getAmount();
                // 税额
                BigDecimal e_tax = localCalculator.getTax();
                // 本位币税额
                BigDecimal e_taxlocal = localCalculator.getTaxlocal();
                // 金额（本位币）
                BigDecimal e_localamt = localCalculator.getAmountlocal();
                // 金额（本位币，含税）
                BigDecimal e_pricetaxtotalbase = localCalculator.getPricetaxtotallocal();

                // Original and local figures are accumulated separately for the bill header.
                payAmount = payAmount.add(e_payAmount);
                amount = amount.add(e_amount);
                tax = tax.add(e_tax);
                taxlocal = taxlocal.add(e_taxlocal);
                localamt = localamt.add(e_localamt);
                pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);

                // The entry receives the recalculated prices and amounts; its uninvoiced and
                // unwritten-off balances, taxed and untaxed, original and local, start equal to
                // the full computed values.
                entry.set("e_uninvoicedqty", qty);
                entry.set("e_unwoffqty", qty);
                entry.set("e_unitprice", localCalculator.getUnitprice());
                entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
                entry.set("e_actunitprice", localCalculator.getActunitprice());
                entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
                entry.set("e_tax", e_tax);
                entry.set("e_taxlocalamt", e_taxlocal);
                entry.set("e_discountamount", localCalculator.getDiscountamount());
                entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
                entry.set("e_amount", e_amount);
                entry.set("e_localamt", e_localamt);
                entry.set("e_pricetaxtotal", e_payAmount);
                entry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
                entry.set("e_uninvoicedamt", e_payAmount);
                entry.set("e_uninvoicedlocamt", e_pricetaxtotalbase);
                entry.set("e_unwoffamt", e_payAmount);
                entry.set("e_unwofflocamt", e_pricetaxtotalbase);
                entry.set("e_unwoffnotaxamt", e_amount);
                entry.set("e_unwoffnotaxlocamt", e_localamt);
                entry.set("e_unwofftax", e_tax);
                entry.set("e_unwofftaxlocal", e_taxlocal);
                entry.set("e_uninvnotaxamt", e_amount);
                entry.set("e_uninvnotaxlocalamt", e_localamt);


                // Same unit, rate and base-quantity filling as for gift entries, applied after the
                // amounts are written.
                BigDecimal e_quantity = entry.getBigDecimal("e_quantity");
                if (e_quantity == null) {
                    e_quantity = BigDecimal.ZERO;
                }

                // Checked before any replacement so that an existing nonzero rate survives.
                BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
                // 物料基本信息
                DynamicObject material = entry.getDynamicObject("e_material");
                // 单位
                DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                // 基本单位
                DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");

                // No material: rate 1 when missing; otherwise base unit from the material and rate
                // from the lookup table.
                if (ObjectUtils.isEmpty(material)) {
                    // 换算率直接设置为1
                    if (covertRateIsEmpty) {
                        covertRate = BigDecimal.ONE;
                    }
                } else {
                    // 基本单位为空设置为material的基本单位
                    if (ObjectUtils.isEmpty(baseUnit)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        entry.set("e_baseunit", baseUnit);
                    }
                    // 单位为空则设置为baseUnit
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }

                    // 若换算率为空，则通过单位换算率查找表查
                    if (covertRateIsEmpty) {
                        covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    }
                }

                // Only a rate that was missing is written back.
                if (covertRateIsEmpty) {
                    entry.set("e_unitcoefficient", covertRate);
                }

                // 基本单位数量为空则计算
                BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                // Base-unit quantity is derived only when null or zero.
                if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                    entry.set("e_baseunitqty", initConvertHelper.getBaseunitqty(e_quantity, covertRate, baseUnit));
                }
            }

            // Header totals are the entry sums; open invoice and write-off balances start at the
            // same full amounts.
            apBusBill.set("pricetaxtotal", payAmount);
            apBusBill.set("amount", amount);
            apBusBill.set("tax", tax);
            apBusBill.set("taxlocamt", taxlocal);

            apBusBill.set("uninvoicedamt", payAmount);
            apBusBill.set("localamt", localamt);
            apBusBill.set("pricetaxtotalbase", pricetaxtotalbase);
            apBusBill.set("uninvoicedlocamt", pricetaxtotalbase);
            apBusBill.set("unwoffamt", payAmount);
            apBusBill.set("unwofflocamt", pricetaxtotalbase);
            apBusBill.set("unwoffnotaxamt", amount);
            apBusBill.set("unwoffnotaxlocamt", localamt);
            apBusBill.set("unwofftax", tax);
            apBusBill.set("unwofftaxlocal", taxlocal);
        }

        // Runs on all bills, including those skipped for a missing organization.
        setAsstact(busApBills);

        // 自动生成财务日期
        BookDateHelper.setBookDate(busApBills.toArray(new DynamicObject[0]), false);
    }

    /**
     * 判断组织是否有效
     * @param org
     * @param orgs
     */
    private void chechOrgEnable(DynamicObject org, Map<Object, DynamicObject> orgs) {
        // The map lookup uses the org's Long id, so the map keys must match that type to find an
        // entry.
        Long orgPk = org.getLong("id");
        DynamicObject orgInfo = orgs.get(orgPk);
        if (ObjectUtils.isEmpty(orgInfo)) {
            // An organization missing from the map is treated as acceptable and returns without
            // checking.
            return;
        }

        // A disabled organization throws KDBizException with a localized message naming the org,
        // which stops the conversion.
        boolean isEnable = orgInfo.getBoolean("enable");
        if (!isEnable) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%1$s已被禁用，请到业务单元启用后再试。", "BillToBusApConvertPlugin_0", "bos-ext-fi"), org.getLocaleString("name").getLocaleValue()));
        }
    }
    /**
     * 设置分录抵扣率：已有非零值则保留，否则优先取物料的农产品抵扣率，再否则取税率
     *
     * @param targetBill
     */
    public void farmDeductibleRate(DynamicObject targetBill, Map<Long, BigDecimal> farmRate) {
        // 分录字段：e_material
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        // Per entry: a stored nonzero rate is kept, then the material's rate from farmRate, else
        // the entry's tax rate. Example: stored 0, material 100 mapped to 9 gives 9; material not
        // mapped, tax 13 gives 13.
        for (DynamicObject row : entry) {
            // 1. 当deductiblerate 不为空时，不做处理
            BigDecimal deductibleRate = row.getBigDecimal("deductiblerate");
            // A stored rate of zero is treated the same as a missing one.
            if (deductibleRate != null && deductibleRate.compareTo(BigDecimal.ZERO) != 0) {
                continue;
            }
            // 2. 是否为存货
            Long materialId = row.getLong("e_material.id");
            if (null != materialId && materialId != 0) {
                // Materials absent from farmRate yield null here, which falls through to the tax
                // rate.
                deductibleRate = farmRate.get(materialId);
            }
            // 3. 赋值
            if (deductibleRate != null) {
                // 存货取存货上的字段，不是存货取分录上的deductiblerate字段
                row.set("deductiblerate", deductibleRate);
            } else {
                // 没有对应的存货数据，默认按照税率赋值
                row.set("deductiblerate", row.getBigDecimal("e_taxrate"));
            }
        }
    }

    /**
     * 根据供应商设置发票业务类型
     *
     * @param busApBills
     */
    public static void setAsstact(List<DynamicObject> busApBills) {
        // Only distinct nonzero supplier ids are collected for the batch load.
        Set<Long> asstactIdSet = new HashSet<>(2);
        for (DynamicObject busBill : busApBills) {
            Long asstactId = busBill.getLong("asstact.id");
            if (asstactId == null || asstactId == 0) {
                continue;
            }
            asstactIdSet.add(asstactId);
        }

        // Suppliers are loaded from cache in one call, with only the listed fields including the
        // invoice category.
        Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache("bd_supplier", "paymentcurrency, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank,invoicecategory", new QFilter[]{new QFilter("id", "in", asstactIdSet)});

        // The suppliers' invoice category ids drive the invoice business type query.
        Set invoiceCategoryIdSet = asstacts.values().stream().map(item -> item.getLong("invoicecategory.id")).collect(Collectors.toSet());
        // Loads invoice business types whose invoice types include any of those categories and
        // whose business list contains bizId.
        Map<Object, DynamicObject> invoiceBizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype", "number,id,mulinvoicetype", new QFilter[]{new QFilter("mulinvoicetype.fbasedataid", "in", invoiceCategoryIdSet).and("mulbiz.fbasedataid", "=", bizId)});

        Map<Object, DynamicObject> invoiceTypeMap = new HashMap<>(8);
        // Preloads the single fallback type whose id comes from InvoiceBizTypeEnum.SP00002_S, also
        // limited to bizId.
        Map<Object, DynamicObject> specInvoiceTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype", "number,id,mulinvoicetype", new QFilter[]{new QFilter("id", "=", Long.valueOf(InvoiceBizTypeEnum.SP00002_S.getValue())).and("mulbiz.fbasedataid", "=", bizId)});

        // Maps each supplier id to an invoice business type listing the supplier's category; when
        // several match, the last one iterated wins.
        for (Map.Entry<Object, DynamicObject> asstactEntry : asstacts.entrySet()) {
            DynamicObject asst = asstactEntry.getValue();
            Long invoiceTypeId = asst.getLong("invoicecategory.id");
            if (invoiceTypeId == null || invoiceTypeId == 0) {
                // Suppliers without an invoice category get no mapping and so end up with the
                // fallback type.
                continue;
            }
            for (Map.Entry<Object, DynamicObject> bizTypeIdEntry : invoiceBizTypeMap.entrySet()) {
                DynamicObject invoiceBizType = bizTypeIdEntry.getValue();
                DynamicObjectCollection mulInvoiceTypes = invoiceBizType.getDynamicObjectCollection("mulinvoicetype");
                Set invoiceTypeIds = mulInvoiceTypes.stream().map(item -> item.get("FBasedataId.id")).collect(Collectors.toSet());
                if (invoiceTypeIds.contains(invoiceTypeId)) {
                    invoiceTypeMap.put(asst.get("id"), invoiceBizType);
                }
            }

        }
        // Bills that already have an invoice business type, or whose counterparty type is not
        // bd_supplier, are left unchanged.
        for ( DynamicObject busApBill : busApBills) {
            DynamicObject invoiceBizType = busApBill.getDynamicObject("invoicebiztype");
            if (invoiceBizType != null) {
                continue;
            }
            String asstactType = busApBill.getString("asstacttype");
            if (!"bd_supplier".equals(asstactType)) {
                continue;
            }
            Object asstactPk = busApBill.get("asstact.id");
            Object invoiceBizTypeId = invoiceTypeMap.get(asstactPk);
            // With no match for the supplier, the preloaded fallback type is used.
            if (invoiceBizTypeId == null) {
                busApBill.set("invoicebiztype", specInvoiceTypeMap.get(InvoiceBizTypeEnum.SP00002_S.getValue()));
                continue;
            }

            // Sets the type matched through the supplier's invoice category.
            busApBill.set("invoicebiztype", invoiceBizTypeId);
        }
    }

}
