/*
 * Checks that the revenue-confirmation plug-in converts each row's amounts to CNY and derives the
 * confirmed tax, the confirmed local amounts and the confirm rate. It covers a USD bill confirmed
 * in part and a CNY bill confirmed whole. ConvertHost.reset supplies the rate of 7 and the CNY
 * books.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class RevcfmbillConvertPluginTest {

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
    }

    @Test
    void itWritesTheConfirmedAmountsInBothCurrenciesAndTheConfirmRate() {
        // a USD sale of 10 of which 4 are confirmed, tax included
        DynamicObject partBill = ConvertHost.target("ar_revcfmbill", ConvertHost.usd, "isincludetax", true);
        // At the rate 7, 100 × 7 = 700.00 net and 13 × 7 = 91.00 tax. The confirmed 45.20 less its
        // 40 net leaves 5.20 tax; 45.20 × 7 = 316.40 and 40 × 7 = 280.00.
        DynamicObject part = ConvertHost.row(partBill, "entry", "e_amount", dec("100"), "e_tax", dec("13"),
                "e_pricetaxtotal", dec("113"), "e_taxrate", dec("13"), "e_quantity", dec("10"),
                "e_confirmqty", dec("4"), "e_confirmamt", dec("40"), "e_cfmpricetax", dec("45.20"));
        // a CNY sale confirmed whole, tax not included
        DynamicObject wholeBill = ConvertHost.target("ar_revcfmbill", ConvertHost.cny, "isincludetax", false);
        // This row has no e_cfmpricetax; since it is confirmed whole, the confirmed total is
        // expected to be the row's 53.
        DynamicObject whole = ConvertHost.row(wholeBill, "entry", "e_amount", dec("50"), "e_tax", dec("3"),
                "e_pricetaxtotal", dec("53"), "e_taxrate", dec("6"), "e_quantity", dec("5"),
                "e_confirmqty", dec("5"), "e_confirmamt", dec("50"));

        ConvertHost.convert(new RevcfmbillConvertPlugin(), "ar_busbill", "ar_revcfmbill", partBill, wholeBill);

        assertEquals(dec("700.00"), part.getBigDecimal("e_localamt"));
        assertEquals(dec("91.00"), part.getBigDecimal("e_taxlocalamt"));
        assertEquals(dec("5.20"), part.getBigDecimal("e_confirmtax"));
        assertEquals(dec("40.00"), part.getBigDecimal("e_unrecamt"));
        assertEquals(dec("280.00"), part.getBigDecimal("e_confirmlocamt"));
        assertEquals(dec("316.40"), part.getBigDecimal("e_cfmpricetaxbase"));
        // 4 of 10 confirmed gives 40.00 percent, both on the row and on the bill.
        assertEquals(dec("40.00"), part.getBigDecimal("e_confirmrate"));
        assertEquals(dec("791.00"), partBill.getBigDecimal("pricetaxtotalbase"));
        assertEquals(dec("40.00"), partBill.getBigDecimal("confirmrate"));

        assertEquals(dec("53.00"), whole.getBigDecimal("e_cfmpricetaxbase"));
        // compareTo ignores scale, so 5 and 5.00 both pass.
        assertEquals(0, dec("5").compareTo(whole.getBigDecimal("e_unverifybaseqty")));
        // 5 of 5 confirmed gives 100.00.
        assertEquals(dec("100.00"), wholeBill.getBigDecimal("confirmrate"));
        assertEquals(dec("50"), wholeBill.getBigDecimal("unverifyamt"));
        // The book date is expected to equal the business date that ConvertHost.target set.
        assertEquals(ConvertHost.BIZDATE, wholeBill.getDate("bookdate"));
    }
}
