/*
 * Tests the revise-valid server service in two runs. In the first, a B2 bill becomes C, its
 * version goes from 1 to 2, and a changer and a valid log are recorded. Write-back then runs
 * through the tracker engine for that bill alone, while the C bill is refused. In the second, a
 * version that is not a number makes the service throw, and the write-back engine records a
 * rollback.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.ext.scmc.changemodel.ChangeModelHost.BillChangeService;
import kd.bos.service.botp.track.BFTrackerEngine;

class ReviseValidOpServiceTest {

    @Test
    void aRevisedBillBecomesValidInItsNextVersionAndIsWrittenBack() throws Exception {
        BillChangeService changes = ChangeModelHost.startHost("remark");
        // With iswriteback set on the change model, the service hands the validated bills to the
        // write-back engine.
        ChangeModelHost.setOnChangeModel("iswriteback", true);
        DynamicObject revised = ChangeModelHost.saveBill("PO-1", "B2", 1);
        DynamicObject valid = ChangeModelHost.saveBill("PO-2", "C", 1);
        // Engines are cleared before the run, so getEngines().get(0) is the engine this run
        // created.
        BFTrackerEngine.reset();

        ChangeModelHost.run(new ReviseValidOpService(), "revisevalid", revised, valid);

        DynamicObject saved = ChangeModelHost.stored(revised.getPkValue());
        assertEquals("C", saved.getString("changestatus"));
        // Version 1 plus one gives 2, so the version field is read as a number, and the second
        // test breaks exactly that.
        assertEquals(2, saved.getInt("version"));
        assertEquals(1001L, saved.getLong("changer"));
        assertEquals("valid", changes.logs.get(0)[2]);
        assertEquals(1, changes.logs.size());
        BFTrackerEngine engine = BFTrackerEngine.getEngines().get(0);
        // Only the revised bill reaches the engine; the C bill was refused and is absent.
        assertEquals(Arrays.asList(revised.getPkValue()), Arrays.asList(engine.bills.get(0).getPkValue()));
        assertEquals(1, engine.bills.size());
        assertTrue(engine.steps.contains("saveFinally"));
    }

    @Test
    void aVersionThatIsNoNumberStopsItAndTheWriteBackIsRolledBack() {
        ChangeModelHost.startHost("remark");
        ChangeModelHost.setOnChangeModel("iswriteback", true);
        // The version is stored as the text "v1", which cannot be read as a number.
        DynamicObject revised = ChangeModelHost.saveBill("PO-1", "B1", "v1");
        BFTrackerEngine.reset();

        KDBizException e = assertThrows(KDBizException.class,
                () -> ChangeModelHost.run(new ReviseValidOpService(), "revisevalid", revised));
        assertEquals("“版本号”字段格式不正确，请修改。", e.getMessage());
        // Besides the exception, the engine has run rollbackSave, so the write-back already
        // started is undone.
        assertTrue(BFTrackerEngine.getEngines().get(0).steps.contains("rollbackSave"));
    }
}
