/*
 * Tests PaymentBillConvertPlugin in two steps of conversion. The query step must drop payables and
 * application rows of suppliers whose payments are held, which it does by changing the filter list
 * passed to it. The after-convert step fills the payee bank, payer account, settlement org,
 * amounts and fee payer of payment bills through PayHost. setUp gives supplier S-1 one default
 * bank account at a bank with a union number.
 */
package kd.bos.ext.fi.botp.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.ConvertHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class PaymentBillConvertPluginTest {

    /**
     * S-1, rebuilt by every setUp.
     */
    DynamicObject supplier;

    @BeforeEach
    void setUp() {
        PayHost.reset();
        DynamicObject payeeBank = ConvertHost.save("bd_bebank", "name", "Payee bank", "union_number", "102100011111");
        supplier = ConvertHost.save("bd_supplier", "number", "S-1", "name", "Supplier A", "type", "1");
        // The default account; its number, name and bank union number are expected on the USD
        // payment.
        ConvertHost.row(supplier, "entry_bank", "bankaccount", "6222-1", "bank", payeeBank, "accountname", "Supplier A Ltd",
                "isdefault_bank", true);
        ConvertHost.save(supplier);
    }

    @Test
    void itLeavesOutThePayablesOfSuppliersWhosePaymentsAreHeld() {
        // payhold true marks this supplier's payments as held.
        DynamicObject held = ConvertHost.save("bd_supplier", "number", "S-2", "payhold", true);
        DynamicObject payable = ConvertHost.save("ap_finapbill", "asstacttype", "bd_supplier", "asstact", supplier);
        DynamicObject heldPayable = ConvertHost.save("ap_finapbill", "asstacttype", "bd_supplier", "asstact", held);
        Set<Long> billIds = new HashSet<>(Arrays.asList(payable.getLong("id"), heldPayable.getLong("id")));
        List<QFilter> filters = new ArrayList<>();
        // The plug-in is expected to narrow this same filter object in place, not to add one.
        filters.add(new QFilter("id", "in", billIds));
        PaymentBillConvertPlugin plugin = new PaymentBillConvertPlugin();
        plugin.setContext(new BillEntityType("ap_finapbill"), new BillEntityType("cas_paybill"), new ConvertRuleElement(),
                OperateOption.create());

        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(filters));

        // Only the payable of S-1 remains in the first filter's value.
        assertEquals(new HashSet<>(Arrays.asList(payable.getLong("id"))), filters.get(0).getValue());

        // a payment application: the engine then selects its rows with the filters, the held supplier's row left out
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("ap_payapply");
        ConvertHost.row(apply, "entry", "e_asstacttype", "bd_supplier", "e_asstact", supplier);
        ConvertHost.row(apply, "entry", "e_asstacttype", "bd_supplier", "e_asstact", held);
        ConvertHost.save(apply);
        // The first filter now selects the application; the context switches its source to
        // ap_payapply.
        filters.set(0, new QFilter("id", "in", new HashSet<>(Arrays.asList(apply.getLong("id")))));
        plugin.setContext(new BillEntityType("ap_payapply"), new BillEntityType("cas_paybill"), new ConvertRuleElement(),
                OperateOption.create());
        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(filters));
        // The entry query with the changed filters returns only S-1's row, so the held supplier's
        // row is excluded at row level.
        assertEquals(Arrays.asList(supplier.getPkValue()), QueryServiceHelper.query("ap_payapply", "entry.e_asstact",
                filters.toArray(new QFilter[0])).stream().map(r -> r.get("entry.e_asstact")).collect(Collectors.toList()));
    }

    @Test
    void anApplicationWhoseSuppliersAreAllHeldPushesNothing() {
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("ap_payapply");
        ConvertHost.row(apply, "entry", "e_asstacttype", "bd_supplier", "e_asstact", ConvertHost.save("bd_supplier", "payhold", true));
        ConvertHost.save(apply);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", new HashSet<>(Arrays.asList(apply.getLong("id")))));
        PaymentBillConvertPlugin plugin = new PaymentBillConvertPlugin();
        plugin.setContext(new BillEntityType("ap_payapply"), new BillEntityType("cas_paybill"), new ConvertRuleElement(),
                OperateOption.create());

        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(filters));

        // With every row held, the query returns nothing to push.
        assertTrue(QueryServiceHelper.query("ap_payapply", "entry.e_asstact", filters.toArray(new QFilter[0])).isEmpty());
    }

    @Test
    void aSupplierPayeeWithoutAccountsGetsTheDefaultFeePayer() {
        // The payee is given as an id, not as an object; supplier S-4 has no bank rows.
        DynamicObject bill = PayHost.target("cas_paybill", PayHost.cny, "payeetype", "bd_supplier",
                "payee", ConvertHost.save("bd_supplier", "number", "S-4", "name", "Supplier D").getLong("id"));

        PayHost.convert(new PaymentBillConvertPlugin(), "ap_finapbill", "cas_paybill", bill);

        // "01" is expected both without accounts and in the full test.
        assertEquals("01", bill.getString("feepayer"));
    }

    @Test
    void aSupplierPayeeGetsItsDefaultAccountThoughItIsNotTheFirst() {
        DynamicObject twoAccounts = ConvertHost.save("bd_supplier", "number", "S-3", "name", "Supplier C");
        ConvertHost.row(twoAccounts, "entry_bank", "bankaccount", "6222-8", "accountname", "Supplier C");
        // The default account is the second row, and 6222-9 is expected, so the choice follows
        // isdefault_bank, not position.
        ConvertHost.row(twoAccounts, "entry_bank", "bankaccount", "6222-9", "accountname", "Supplier C", "isdefault_bank", true);
        ConvertHost.save(twoAccounts);
        DynamicObject bill = PayHost.target("cas_paybill", PayHost.cny, "payeetype", "bd_supplier", "payee", twoAccounts.getLong("id"));

        PayHost.convert(new PaymentBillConvertPlugin(), "ap_finapbill", "cas_paybill", bill);

        assertEquals("6222-9", bill.getString("payeebanknum"));
    }

    @Test
    void itFillsThePaymentsPayeeBankPayerAccountAndAmounts() {
        // the org's default USD account, on a bank interface
        DynamicObject account = PayHost.target("bd_accountbanks", null, "company", PayHost.org, "isdefaultpay", true,
                "acctstatus", "normal", "bank", PayHost.bank, "openorg", PayHost.org, "issetbankinterface", true);
        ConvertHost.row(account, "currency", "fbasedataid", PayHost.usd);
        ConvertHost.save(account);
        DynamicObject employee = ConvertHost.save("bos_user", "number", "E-007");
        // a USD payment of a payable to the supplier, less a discount
        DynamicObject usdBill = PayHost.target("cas_paybill", PayHost.usd, "payeetype", "bd_supplier",
                "payee", supplier.getLong("id"));
        // 100 payable less a 10 discount gives an actual 90, and a local 90 × 7 = 630.00.
        DynamicObject row = ConvertHost.row(usdBill, "entry", "e_payableamt", new BigDecimal("100"),
                "e_discountamt", new BigDecimal("10"));
        // a CNY payment of an expense to an employee
        DynamicObject cnyBill = PayHost.target("cas_paybill", PayHost.cny, "payeetype", "bos_user",
                "payee", employee.getLong("id"));
        ConvertHost.row(cnyBill, "entry", "e_payableamt", new BigDecimal("30"));

        PayHost.convert(new PaymentBillConvertPlugin(), "ap_finapbill", "cas_paybill", usdBill, cnyBill);

        assertEquals("6222-1", usdBill.getString("payeebanknum"));
        assertEquals("Supplier A Ltd", usdBill.getString("recaccbankname"));
        assertEquals("102100011111", usdBill.getString("recbanknumber"));
        assertFalse(usdBill.getBoolean("ispersonpay"));
        // The USD bill, payable from the org's default USD account with a bank interface, is
        // expected on channel "bei".
        assertEquals("bei", usdBill.getString("paymentchannel"));
        assertEquals(PayHost.org.getPkValue(), row.getDynamicObject("settleorg").getPkValue());
        assertEquals(new BigDecimal("90"), row.getBigDecimal("e_actamt"));
        assertEquals(new BigDecimal("630.00"), row.getBigDecimal("e_localamt"));
        assertEquals(new BigDecimal("90"), usdBill.getBigDecimal("actpayamt"));
        assertEquals(new BigDecimal("630.00"), usdBill.getBigDecimal("localamt"));
        assertEquals("01", usdBill.getString("feepayer"));

        assertTrue(cnyBill.getBoolean("ispersonpay"));
        // An employee payee gives a personal payment and takes its number, E-007.
        assertEquals("E-007", cnyBill.getString("payeenumber"));
        // 30 with no discount stays 30.
        assertEquals(new BigDecimal("30"), cnyBill.getBigDecimal("actpayamt"));
    }
}
