/*
 * Runs AgentPayBillConvertPlugin's after-convert event through PayHost on two agent payments
 * converted from hr_payroll. A USD bill to a supplier, paid from the org's online account, and a
 * CNY bill to employees are converted together. The test checks the filled channel, payer bank and
 * country, rate and local amounts, the payee's bank number and email, and the person-pay flag.
 */
package kd.bos.ext.fi.botp.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.plugin.ArApConvert.ConvertHost;

class AgentPayBillConvertPluginTest {

    @BeforeEach
    void setUp() {
        // Rebuilds the org, currencies, bank and online account for this test.
        PayHost.reset();
    }

    @Test
    void itFillsTheAgentPaymentsPayeesChannelsAndAmounts() {
        // The supplier's default address carries the email expected in the first row's recemail;
        // the entry_address row links it, and the second save stores that link.
        DynamicObject address = ConvertHost.save("bd_address", "default", true, "addemail", "pay@supplier.example",
                "detailaddress", "1 Harbour Road");
        DynamicObject supplier = ConvertHost.save("bd_supplier", "name", "Supplier A");
        ConvertHost.row(supplier, "entry_address", "supplieraddress_id", address.getPkValue());
        ConvertHost.save(supplier);
        // Its union number is expected in payeebanknumber of the row that names this bank.
        DynamicObject bebank = ConvertHost.save("bd_bebank", "union_number", "102100099996", "swift_code", "ICBKCNBJ");
        // a USD agent payment to a supplier, from an online bank account
        DynamicObject usdBill = PayHost.target("cas_agentpaybill", PayHost.usd, "payeetype", "bd_supplier",
                "payeracctbank", PayHost.onlineAccount);
        // Only the first row has a payee and a payee bank; the second, at 50, has neither.
        DynamicObject first = ConvertHost.row(usdBill, "entry", "seq", 1, "e_amount", new BigDecimal("100"),
                "payee", supplier, "payeebank", bebank);
        ConvertHost.row(usdBill, "entry", "seq", 2, "e_amount", new BigDecimal("50"));
        // a CNY agent payment to employees
        DynamicObject cnyBill = PayHost.target("cas_agentpaybill", PayHost.cny, "payeetype", "bos_user");
        ConvertHost.row(cnyBill, "entry", "seq", 1, "e_amount", new BigDecimal("20"));

        // Both bills go through a single event, as targets 0 and 1.
        PayHost.convert(new AgentPayBillConvertPlugin(), "hr_payroll", "cas_agentpaybill", usdBill, cnyBill);

        assertEquals("onlinebank", usdBill.getString("paymentchannel"));
        assertEquals(PayHost.bank.getPkValue(), usdBill.getDynamicObject("payerbank").getPkValue());
        assertEquals(PayHost.china.getPkValue(), usdBill.getDynamicObject("paycountry").getPkValue());
        // A rate of 7 is the USD rate PayHost's org books in CNY.
        assertEquals(new BigDecimal("7"), usdBill.getBigDecimal("exchangerate"));
        // The rows give 100 + 50 = 150; in local currency that is 150 × 7 = 1050.00, with the
        // first row at 100 × 7 = 700.00.
        assertEquals(new BigDecimal("150"), usdBill.getBigDecimal("payamount"));
        assertEquals(new BigDecimal("1050.00"), usdBill.getBigDecimal("localamt"));
        assertEquals(new BigDecimal("700.00"), first.getBigDecimal("e_localamt"));
        assertEquals(new BigDecimal("1050.00"), usdBill.getBigDecimal("dplocalamt"));
        // compareTo ignores scale, so any zero passes.
        assertEquals(0, BigDecimal.ZERO.compareTo(usdBill.getBigDecimal("lossamt")));
        assertEquals("102100099996", first.getString("payeebanknumber"));
        assertEquals("pay@supplier.example", first.getString("recemail"));
        assertFalse(usdBill.getBoolean("ispersonpay"));

        // Employee payees (bos_user) make it a personal payment; a supplier payee does not.
        assertTrue(cnyBill.getBoolean("ispersonpay"));
        // This bill has no payer account, so the channel is "counter" rather than "onlinebank".
        assertEquals("counter", cnyBill.getString("paymentchannel"));
        // 20 in the book currency itself gives 20.00.
        assertEquals(new BigDecimal("20.00"), cnyBill.getBigDecimal("localamt"));
    }
}
