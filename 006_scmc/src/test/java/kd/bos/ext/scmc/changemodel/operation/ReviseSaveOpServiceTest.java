package kd.bos.ext.scmc.changemodel.operation;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

class ReviseSaveOpServiceTest {

    /** The change service of the supply chain (mpscmm/msbd): records a revise log, gives back the bill to save. */
    public static class BillChangeService {
        public final List<Object[]> logs = new ArrayList<>();

        public DynamicObject recReviseLog(DynamicObject originalBill, DynamicObject reviseBill, String opType) {
            logs.add(new Object[]{originalBill, reviseBill, opType});
            return reviseBill;
        }
    }

    /** Stores user 1001 and registers the change service; the host's part of a revise server operation. */
    static BillChangeService startHost(String... reviseFields) {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel(reviseFields);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 1001L);
        ChangeModelHost.save(user);
        BillChangeService service = new BillChangeService();
        DispatchServiceHelper.registerService("mpscmm", "msbd", "BillChangeService", service);
        return service;
    }

    /** Runs the server operation on the bills, with the option the client fills from the change scheme. */
    static void run(EntityOperateService service, String key, DynamicObject... bills) throws Exception {
        service.initialize(EntityMetadataCache.getDataEntityType(BILL), key, null);
        OperateOption option = OperateOption.create();
        ChangeModelHelper.getCusParaMapping(BILL).forEach(option::setVariableValue);
        service.setOption(option);
        service.invokeOperation(bills);
    }

    static DynamicObject stored(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, BILL, null);
    }

    @Test
    void theRevisedBillIsSavedWithItsChangerAndDateAndLogged() throws Exception {
        BillChangeService changes = startHost("remark");
        DynamicObject bill = ChangeModelHost.saveBill("PO-1", "B1", 1);
        bill.set("remark", "by air");

        run(new ReviseSaveOpService(), "revisesave", bill);

        DynamicObject saved = stored(bill.getPkValue());
        assertEquals("by air", saved.getString("remark"));
        assertEquals(1001L, saved.getLong("changer"));
        assertNotNull(saved.getDate("changedate"));
        Object[] log = changes.logs.get(0);
        assertTrue(((DynamicObject) log[0]).getString("remark") == null);
        assertEquals("save", log[2]);
    }
}
