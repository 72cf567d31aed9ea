/*
 * Checks the GetSettleRelationValue function. It reads the settle relation id from the operate
 * option variables of its expression context, then answers the id of a field from either the
 * relation head or one of its detail rows. The second argument chooses head ("0") or entry ("1"),
 * and the third gives the row index.
 */
package kd.bos.ext.scmc.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GetSettleRelationValueTest {

    /**
     * Builds an org object with only its id set.
     */
    private static DynamicObject org(long id) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        return org;
    }

    @Test
    void itReadsTheSettleOrgFromTheRelationHeadOrTheEntryRowThePathNames() {
        DataStore.clear();
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("ism_settlerelations");
        // The head's settle org is 100, and the three detail rows, with ids 501 to 503, have
        // settle orgs 101 to 103.
        relation.set("settleorg", org(100L));
        DynamicObjectCollection detail = relation.getDynamicObjectCollection("settlerelationdetail");
        for (long i = 1; i <= 3; i++) {
            DynamicObject row = new DynamicObject(detail.getDynamicObjectType());
            row.set("id", 500L + i);
            row.set("settleorg", org(100L + i));
            detail.add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{relation});
        OperateOption option = OperateOption.create();
        // The relation id is passed as text under the variable settleRelation.
        option.setVariableValue("settleRelation", relation.getPkValue().toString());
        option.setVariableValue("entrysettleRelation", "502");
        BOSUDFunction function = new GetSettleRelationValue().getInstance(new CRExpressionContext(option));

        // Head mode ignores the row index and answers the head org id, 100.
        assertEquals(100L, function.call("settleorg", "0", "0"));
        // The third argument indexes the detail rows from zero: "0" gives 101, "1" gives 102 and
        // "2" gives 103.
        assertEquals(101L, function.call("settleorg", "1", "0"));
        assertEquals(102L, function.call("settleorg", "1", "1"));
        assertEquals(103L, function.call("settleorg", "1", "2"));
        // A field that is not on the relation answers 0 rather than throwing.
        assertEquals(0L, function.call("purorg", "0", "0"));
        // Only two arguments are refused.
        assertThrows(KDBizException.class, () -> function.call("settleorg", "0"));

        // With no relation id among the option variables, the call throws with the message checked
        // below, even for valid arguments.
        KDBizException e = assertThrows(KDBizException.class, () -> new GetSettleRelationValue()
                .getInstance(new CRExpressionContext(OperateOption.create())).call("settleorg", "0", "0"));
        assertTrue(e.getMessage().contains("没有结算关系ID"));
    }
}
