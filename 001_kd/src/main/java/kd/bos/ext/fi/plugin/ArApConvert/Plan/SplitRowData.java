/*
 * Mutable holder for one split row: a due date, a price-tax total and its local counterpart. The
 * no-argument constructor leaves every field null, so values must then come from the setters; the
 * class is marked deprecated.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

@Deprecated
public class SplitRowData {
    private Date dueDate;
    private BigDecimal priceTaxTotal;
    private BigDecimal priceTaxTotalLocal;

    public SplitRowData(){

    }

    /**
     * Stores the given references as they are; nothing is checked.
     */
    public SplitRowData(Date dueDate, BigDecimal priceTaxTotal, BigDecimal priceTaxTotalLocal){
        this.dueDate = dueDate;

        this.priceTaxTotal = priceTaxTotal;

        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }
}
