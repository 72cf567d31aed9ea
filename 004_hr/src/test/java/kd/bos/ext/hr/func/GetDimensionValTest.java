/*
 * Tests the GetDimensionVal formula function. Each call gives an allocation entry id and a segment
 * index. The entry's FCOSTSETUPCONSTID in table T_PCS_ALLOTBILLENTRY on route swc selects a saved
 * pcs_costsetupconst, and the expected result is the leading number of that record's segment field
 * as a long. Both single calls and batchCall are checked against the same stored data.
 */
package kd.bos.ext.hr.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GetDimensionValTest {

    /**
     * The function under test is the instance returned by getInstance(null); the batch test casts
     * it back to GetDimensionVal.
     */
    private final BOSUDFunction function = new GetDimensionVal().getInstance(null);

    @BeforeEach
    void storeTheAllocationEntriesAndTheirCostElements() {
        DataStore.clear();
        DBRoute swc = DBRoute.of("swc");
        DB.execute(swc, "drop table if exists T_PCS_ALLOTBILLENTRY");
        DB.execute(swc, "create table T_PCS_ALLOTBILLENTRY (FENTRYID bigint, FCOSTSETUPCONSTID bigint)");
        // Entries 11 and 12 point to constants 501 and 502, which are saved below. Entry 13 points
        // to 599, which is never saved.
        DB.execute(swc, "insert into T_PCS_ALLOTBILLENTRY values (11, 501), (12, 502), (13, 599)");
        // Constant 501 has segment1 "3001||研发中心", so 3001 is expected to be taken from before the
        // "||". Its segment2 "abc" and constant 502's blank segment2 hold no number.
        SaveServiceHelper.save(new DynamicObject[]{costSetupConst(501L, "3001||研发中心", "abc"),
                costSetupConst(502L, "3002", " ")});
    }

    private static DynamicObject costSetupConst(long id, String segment1, String segment2) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("pcs_costsetupconst");
        obj.set("id", id);
        obj.set("segment1", segment1);
        obj.set("segment2", segment2);
        return obj;
    }

    @Test
    void theFormulaGetsTheDimensionValueOfTheEntrysCostElement() {
        // The entry id may come as a Long or a String, and the segment index as a String or an
        // Integer. Entry 12 with index 1 reads segment1 "3002" and gives 3002.
        assertEquals(3001L, function.call(11L, "1"));
        assertEquals(3002L, function.call("12", 1));
    }

    @Test
    void missingParametersEntriesOrValuesGiveNullOrZero() {
        // No arguments, an empty argument, or an entry id without an index give null. An unknown
        // entry, an entry whose constant is missing, and a segment that is non-numeric or blank
        // each give 0.
        assertNull(function.call());
        assertNull(function.call(""));
        assertNull(function.call(11L));
        assertEquals(0L, function.call(99L, "1"));
        assertEquals(0L, function.call(13L, "1"));
        assertEquals(0L, function.call(11L, "2"));
        assertEquals(0L, function.call(12L, "2"));
    }

    @Test
    void aBatchCallAnswersEachParameterSetThatHasAValue() {
        BatchFuncRunParam first = new BatchFuncRunParam(11L, "1");
        BatchFuncRunParam second = new BatchFuncRunParam(12L, "1");
        BatchFuncRunParam noConst = new BatchFuncRunParam(13L, "1");
        BatchFuncRunParam noIndex = new BatchFuncRunParam(11L);
        // A parameter set with no value is left out of the map rather than mapped to 0 or null,
        // unlike the single call, which returns 0 for entry 13.
        Map<BatchFuncRunParam, Object> values = ((GetDimensionVal) function)
                .batchCall(new HashSet<>(Arrays.asList(first, second, noConst, noIndex)));
        assertEquals(3001L, values.get(first));
        assertEquals(3002L, values.get(second));
        assertFalse(values.containsKey(noConst));
        assertFalse(values.containsKey(noIndex));
    }
}
