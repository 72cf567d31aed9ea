/*
 * Recomputes receivable bill amounts after a bill conversion and builds the bill's payment plan
 * when it has none. For each converted ar_finarbill, afterConvert resets the receiving org and
 * recalculates every entry through a price calculator chosen by the tax-inclusive flag. It then
 * sums the entry results into the header and only after that calls updateFinBillPlanEntity, which
 * reads the header totals just written. Plan rows come from FinPlanRowService, and the last row is
 * adjusted so the plan sums match the header totals.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.util.StringUtils;

/**
 * Convert plug-in that keeps no fields, so each converted bill is handled independently within a
 * single afterConvert call.
 */
@Deprecated
public class FinArDisposeDuePlanPlugin extends AbstractConvertPlugIn {
	 
	 @Override
	 public void afterConvert(AfterConvertEventArgs e)
	  {
	    BillEntityType srcMainType = getSrcMainType();
	    String srcMainTypeName = srcMainType.getExtendName();

	    ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

	    // Only targets keyed ar_finarbill are processed; other entities in the target set are left
	    // untouched.
	    ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ar_finarbill");

		for (ExtendedDataEntity entity : entities) {
	      DynamicObject finArBill = entity.getDataEntity();

	      DynamicObject org = finArBill.getDynamicObject("org");
	      // The receiving org is first copied from org and then cleared below unless that org has
	      // fisbankroll set, so recorg ends up either equal to org or null.
	      finArBill.set("recorg", org);

	      DynamicObject recorg = finArBill.getDynamicObject("recorg");
	      if (!ObjectUtils.isEmpty(recorg)) {
	        if (!recorg.getBoolean("fisbankroll")) {
	          finArBill.set("recorg", null);
	        }

	      }

	      // Bills without an org still get the recorg reset above, but no amount recalculation and
	      // no plan rows.
	      if (ObjectUtils.isEmpty(org)) {
	        continue;
	      }
	      InitConvertHelper.checkExRate(getRule(), finArBill);

	      new InitConvertHelper(org, "ar_init", finArBill, srcMainTypeName);

	      // Two precisions are kept: the base currency amtprecision for local amounts and the bill
	      // currency amtprecision for transaction amounts; both are passed on to plan building.
	      DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
	      int baseprecision = bascur.getInt("amtprecision");
	      int precision = finArBill.getInt("currency.amtprecision");

	      // An empty due date defaults to the current time; if plan rows are generated below, it
	      // is replaced by the latest plan due date.
	      if (StringUtils.isEmpty(finArBill.getString("duedate"))) {
	        finArBill.set("duedate", new Date());
	      }

	      // Header totals start at zero, so a bill with no entries gets zero totals rather than
	      // null.
	      BigDecimal recAmount = BigDecimal.ZERO;

	      BigDecimal localamt = BigDecimal.ZERO;

	      BigDecimal reclocalamt = BigDecimal.ZERO;

	      BigDecimal unsettlelocalamt = BigDecimal.ZERO;

	      BigDecimal amount = BigDecimal.ZERO;

	      BigDecimal tax = BigDecimal.ZERO;

	      BigDecimal unVerifyAmount = BigDecimal.ZERO;

	      BigDecimal unSettleAmount = BigDecimal.ZERO;

	      DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");
	      boolean includeTax = finArBill.getBoolean("isincludetax");
	      BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");

	      for (DynamicObject entry : entries) {
	        IPriceCalculate calculator = null;
	        PriceLocalCalculator localCalculator = null;

	        BigDecimal qty = entry.getBigDecimal("e_quantity");
	        BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
	        String discountMode = entry.getString("e_discountmode");
	        BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
	        // With isincludetax the tax unit price drives the calculation, otherwise the net unit
	        // price; both use the bill currency precision, and PriceLocalCalculator then converts
	        // with exchangerate at base precision.
	        if (includeTax) {
	          BigDecimal taxUnitPrice = entry.getBigDecimal("e_taxunitprice");
	          calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
	        }
	        else
	        {
	          BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
	          calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
	        }
	        localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision);

	        localCalculator.calculate();
	        BigDecimal e_recAmount = localCalculator.getPricetaxtotal();
	        BigDecimal e_localamt = localCalculator.getAmountlocal();
	        BigDecimal e_reclocalamt = localCalculator.getPricetaxtotallocal();
	        BigDecimal e_amount = localCalculator.getAmount();
	        BigDecimal e_tax = localCalculator.getTax();
	        // The unverified amount follows getAmount while the unsettled amount follows the
	        // price-tax total, matching the per-entry fields written below.
	        BigDecimal e_unVerifyAmount = localCalculator.getAmount();
	        BigDecimal e_unSettleAmount = localCalculator.getPricetaxtotal();
	        recAmount = recAmount.add(e_recAmount);

	        localamt = localamt.add(e_localamt);

	        reclocalamt = reclocalamt.add(e_reclocalamt);

	        unsettlelocalamt = unsettlelocalamt.add(e_reclocalamt);

	        amount = amount.add(e_amount);

	        tax = tax.add(e_tax);

	        unVerifyAmount = unVerifyAmount.add(e_unVerifyAmount);

	        unSettleAmount = unSettleAmount.add(e_unSettleAmount);

	        BigDecimal quantity = entry.getBigDecimal("e_quantity");
	        // A missing quantity is treated as zero for both the base quantity and the unverified
	        // quantity.
	        if (quantity == null) {
	          quantity = BigDecimal.ZERO;
	        }

	        BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
	        DynamicObject material = entry.getDynamicObject("e_material");
	        DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
	        DynamicObject baseUnit = null;
	        // With a material, the rate comes from getUnitRateConv for the entry's measure unit
	        // (or the base unit when none is set), and a null result falls back to 1; without a
	        // material the rate is 1.
	        if (!ObjectUtils.isEmpty(material)) {
	          baseUnit = material.getDynamicObject("baseunit");
	          entry.set("e_baseunit", baseUnit);
	          if (measureUnit == null) {
	            measureUnit = baseUnit;
	          }

	          covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));

	          covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
	        } else {
	          covertRate = BigDecimal.ONE;
	        }
	        BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitcoefficient");
	        // Coefficient and base quantity are filled only when null or zero, so values already
	        // carried over from the source are kept.
	        if ((e_unitcoefficient == null) || (e_unitcoefficient.compareTo(BigDecimal.ZERO) == 0)) {
	          entry.set("e_unitcoefficient", covertRate);
	        }

	        BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
	        if ((e_baseunitqty == null) || (e_baseunitqty.compareTo(BigDecimal.ZERO) == 0)) {
	          entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
	        }

	        // These entry fields are overwritten from the calculator results, so amounts carried
	        // over from the source are replaced by recomputed ones.
	        entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
	        entry.set("e_actunitprice", localCalculator.getActunitprice());
	        entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());

	        entry.set("e_amount", e_amount);
	        entry.set("e_localamt", localCalculator.getAmountlocal());
	        entry.set("e_tax", localCalculator.getTax());
	        entry.set("e_discountamount", localCalculator.getDiscountamount());
	        entry.set("e_recamount", e_recAmount);
	        entry.set("e_reclocalamt", e_reclocalamt);
	        entry.set("e_unverifyamt", e_amount);
	        entry.set("e_unlockamt", e_recAmount);
	        entry.set("e_unsettleamt", e_recAmount);
	        entry.set("e_unsettlelocalamt", e_reclocalamt);
	        entry.set("e_unitprice", localCalculator.getUnitprice());
	        entry.set("e_unconfirmamt", e_amount);
	        entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
	        entry.set("e_unverifyqty", quantity);
	        entry.set("e_uninvoicedamt", e_recAmount);
	      }

	      finArBill.set("recamount", recAmount);
	      finArBill.set("reclocalamt", reclocalamt);
	      finArBill.set("amount", amount);
	      finArBill.set("localamt", localamt);
	      finArBill.set("tax", tax);
	      finArBill.set("unverifyamount", unVerifyAmount);
	      finArBill.set("unsettleamount", unSettleAmount);
	      // The header unsettled local amount is set to the summed price-tax local total.
	      finArBill.set("unsettlelocalamt", reclocalamt);
	      DynamicObjectCollection planentitys = finArBill.getDynamicObjectCollection("planentity");
		  // Plan rows are generated only when the converted bill has none, so rows carried from
		  // the source are kept as they are.
		  if (planentitys.size() <= 0) {
				FinPlanRowService planRowService = new FinPlanRowService();
				List<PlanRow> planList = planRowService.calculatePlanRows(finArBill);
				updateFinBillPlanEntity(planList, finArBill, baseprecision, precision);
		  }
	    }
	  }

	  /**
	   * Appends one planentity row per PlanRow in list order, with seq starting at 1. Each plan
	   * amount is rounded HALF_UP to amtprecision, and its local amount is the plan amount times
	   * exchangerate rounded HALF_UP to baseprecision. An empty list adds nothing and leaves
	   * duedate unchanged.
	   */
	  private void updateFinBillPlanEntity(List<PlanRow> planRows, DynamicObject finAPBill, int baseprecision, int amtprecision)
	  {
	    Date planMaxDuedate = null;
	    DynamicObject settlementType = finAPBill.getDynamicObject("settlementtype");

	    BigDecimal amt = BigDecimal.ZERO;
	    BigDecimal amtLoc = BigDecimal.ZERO;
	    BigDecimal rate = finAPBill.getBigDecimal("exchangerate");

	    int min = 1;
	    for (int planRowSize = planRows.size(); min <= planRowSize; min++) {
	      // Each new row is built from the planentity item type read from the cached ar_finarbill
	      // metadata.
	      EntryProp prop = (EntryProp)EntityMetadataCache.getDataEntityType("ar_finarbill").findProperty("planentity");
	      DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
	      DynamicObject planEntry = new DynamicObject(dt);

	      PlanRow planRow = planRows.get(min - 1);

	      Date palnDuedate = planRow.getDueDate();
	      BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
	      BigDecimal planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
	      // Rounding mode 4 is BigDecimal's HALF_UP, so these rescales leave the already rounded
	      // values unchanged; the running sums feed the last-row adjustment.
	      amt = amt.add(planAmt.setScale(amtprecision, 4));
	      amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, 4));
	      // the last row absorbs the rounding difference against the bill totals
	      if (min == planRows.size()) {
	        BigDecimal pricetaxtotal = finAPBill.getBigDecimal("recamount");

	        BigDecimal planpricetaxloc = finAPBill.getBigDecimal("reclocalamt");

	        // Example: recamount 100.00 split into three rows of 33.333 rounds each row to 33.33,
	        // leaving the sum 0.01 short, so the last row becomes 33.34. The local amount is
	        // corrected the same way against reclocalamt, starting from the local value computed
	        // before this adjustment.
	        if (amt.compareTo(pricetaxtotal) > 0) {
	          BigDecimal price = amt.subtract(pricetaxtotal);
	          planAmt = planAmt.subtract(price);
	        } else if (amt.compareTo(pricetaxtotal) < 0) {
	          BigDecimal price = pricetaxtotal.subtract(amt);
	          planAmt = planAmt.add(price);
	        }

	        if (amtLoc.compareTo(planpricetaxloc) > 0) {
	          BigDecimal priceLoc = amtLoc.subtract(planpricetaxloc);
	          planAmtLoc = planAmtLoc.subtract(priceLoc);
	        } else if (amtLoc.compareTo(planpricetaxloc) < 0) {
	          BigDecimal priceLoc = planpricetaxloc.subtract(amtLoc);
	          planAmtLoc = planAmtLoc.add(priceLoc);
	        }

	      }

	      planEntry.set("seq", Integer.valueOf(min));
	      planEntry.set("planpricetax", planAmt);
	      // The unlocked and unsettled plan amounts start equal to the plan amount, and the
	      // unsettled local amount starts equal to the local plan amount.
	      planEntry.set("unplanlockamt", planAmt);
	      planEntry.set("unplansettleamt", planAmt);
	      planEntry.set("planpricetaxloc", planAmtLoc);
	      planEntry.set("unplansettlelocamt", planAmtLoc);
	      planEntry.set("planduedate", palnDuedate);
	      planEntry.set("plansettletype", settlementType);

	      // Marks the new row through setPushChanged on its data-entity state before it is added
	      // to the bill.
	      planEntry.getDataEntityState().setPushChanged(true);

	      // Tracks the latest plan due date; once a date is held, a null date never replaces it.
	      if (planMaxDuedate == null)
	        planMaxDuedate = palnDuedate;
	      else if (palnDuedate != null) {
	        planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
	      }

	      finAPBill.getDynamicObjectCollection("planentity").add(planEntry);
	    }
	    // The bill due date is replaced only when at least one plan row had a due date.
	    if (planMaxDuedate != null)
	      finAPBill.set("duedate", planMaxDuedate); 
	  }
}
