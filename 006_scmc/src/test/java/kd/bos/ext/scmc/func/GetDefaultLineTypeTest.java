/*
 * Checks the GetDefaultLineType function. It dispatches a business type id to the common helper
 * service and answers the bd_linetype record the helper loads. A business type of 0 answers null
 * without dispatching, and a call without arguments throws KDBizException.
 */
package kd.bos.ext.scmc.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GetDefaultLineTypeTest {

    /** The supply chain's common helper (mpscmm/msbd): the default line type of a business type. */
    public static class CommonHelperService {
        /**
         * Loads the id of the cached line type whose biztype matches, or null when there is none.
         */
        public DynamicObject getDefaultLineTypeObject(Long bizType) {
            return BusinessDataServiceHelper.loadSingleFromCache("bd_linetype", "id",
                    new QFilter("biztype", "=", bizType).toArray());
        }
    }

    @Test
    void itAnswersTheDefaultLineTypeOfTheBusinessType() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("mpscmm", "msbd", "CommonHelperService", new CommonHelperService());
        DynamicObject lineType = BusinessDataServiceHelper.newDynamicObject("bd_linetype");
        lineType.set("biztype", 21L);
        SaveServiceHelper.save(new DynamicObject[]{lineType});
        BOSUDFunction function = new GetDefaultLineType().getInstance(null);

        // Business type 21 matches the line type saved above.
        assertEquals(lineType.getPkValue(), ((DynamicObject) function.call(21L)).getPkValue());
        // Business type 22 has no line type, so the answer is null even though a call is
        // dispatched.
        assertNull(function.call(22L));
        // Id 0 answers null without dispatching, so the two recorded calls are those for 21 and
        // 22.
        assertNull(function.call(0L));
        assertEquals(2, DispatchServiceHelper.getCalls().size());
        // A call with no arguments is refused.
        assertThrows(KDBizException.class, () -> function.call());
    }
}
