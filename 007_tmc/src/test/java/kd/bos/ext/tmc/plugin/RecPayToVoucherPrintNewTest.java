/*
 * Tests the print plug-in that fills a voucher template's custom data source, EleReceipt, with
 * receipt images. print saves a gl_voucher, with a source bill type when one is given. It then
 * builds the data source from a main row holding the voucher id, asks for the receiptpng field,
 * runs loadCustomData, and returns the rows it added. A voucher with a source bill type gets one
 * row per image path; a voucher without one gets no rows and no dispatched call.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RecPayToVoucherPrintNewTest {

    /** The bank interface app's receipts of a voucher's bills, as image paths. */
    public static class ViewReceipt {
        /**
         * Returns two paths per voucher id, in order, so voucher 41 yields receipt/41-1.png and
         * then receipt/41-2.png.
         */
        public List<String> voucherPrintViewReceipts(Set<Long> voucherIds) {
            return voucherIds.stream().flatMap(id -> Arrays.asList("receipt/" + id + "-1.png", "receipt/" + id + "-2.png").stream())
                .collect(Collectors.toList());
        }
    }

    @BeforeEach
    void host() {
        // The store and the dispatch registry are cleared so that saved vouchers and recorded
        // calls from one test never reach the next.
        DataStore.clear();
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("tmc", "bei", "viewreceipt", new ViewReceipt());
    }

    /** The print service loads the template's custom data source "EleReceipt" of the voucher; its rows. */
    private static List<DataRowSet> print(long voucherId, String sourceBillType) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("id", voucherId);
        // A null type leaves sourcebilltype unset, the case in which no receipt lookup may happen.
        if (sourceBillType != null) {
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            type.set("number", sourceBillType);
            voucher.set("sourcebilltype", type);
        }
        // The voucher is saved under the same id that the main row carries.
        SaveServiceHelper.save(new DynamicObject[] {voucher});
        DataRowSet main = new DataRowSet();
        main.put("id", new Field(voucherId));
        CustomDataSource dataSource = new CustomDataSource("EleReceipt", main);
        // receiptpng is the only queried field, and it is the field the assertion reads from each
        // row.
        dataSource.getQueryField().add("receiptpng");
        CustomDataLoadEvent event = new CustomDataLoadEvent(dataSource);
        new RecPayToVoucherPrintNew().loadCustomData(event);
        return event.getCustomDataRows();
    }

    @Test
    void eachReceiptOfTheVouchersBillsPrintsAsAnImageRow() {
        List<DataRowSet> rows = print(41L, "cas_paybill");

        assertEquals(Arrays.asList("receipt/41-1.png", "receipt/41-2.png"),
            rows.stream().map(r -> r.getField("receiptpng").getValue()).collect(Collectors.toList()));
    }

    @Test
    void aVoucherOfNoSourceBillPrintsNoReceipt() {
        assertTrue(print(42L, null).isEmpty());
        // The call list must be empty, so the plug-in has to stop before dispatching any receipt
        // request.
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }
}
