/*
 * Checks that the write-back service filters the bills by the change model's write-back condition.
 * Only the matching bills go through a save-type tracker engine, whose steps must come in a fixed
 * order.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.service.botp.track.BFTrackerOpType;

class WriteBackOpServiseTest {

    @Test
    void theBillsThatMeetTheWriteBackConditionGoThroughTheWriteBackEngineInOrder() throws Exception {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("remark");
        ChangeModelHost.setOnChangeModel("iswriteback", true);
        ChangeModelHost.setOnChangeModel("wbconditionjson_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":"
                + "\"billno\",\"compareType\":\"like\",\"value\":\"PO-%\"}]}}");
        DynamicObject po = ChangeModelHost.saveBill("PO-1", "B1", 1);
        DynamicObject other = ChangeModelHost.saveBill("XO-1", "B1", 1);
        BFTrackerEngine.reset();

        ChangeModelHost.run(new WriteBackOpServise(), "revisevalid", po, other);

        BFTrackerEngine engine = BFTrackerEngine.getEngines().get(0);
        assertEquals(BFTrackerOpType.Save, engine.opType);
        assertEquals(1, engine.bills.size());
        assertEquals(po.getPkValue(), engine.bills.get(0).getPkValue());
        // The exact list fixes the engine lifecycle: prepare properties, execute, the save phases
        // before, in and after the transaction, then finally, and release last.
        assertEquals(Arrays.asList("preparePropertys", "execute", "saveBeforeTrans", "saveTrans", "saveAfterTrans",
                "saveFinally", "release"), engine.steps);
    }
}
