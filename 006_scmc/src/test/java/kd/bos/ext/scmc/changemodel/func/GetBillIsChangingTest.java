/*
 * Checks the GetBillIsChanging function against purchase orders stored through ChangeModelHost. It
 * must return true for change status B1 or B2 and false for C. Calling it without the entity
 * argument must throw a business exception.
 */
package kd.bos.ext.scmc.changemodel.func;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;

class GetBillIsChangingTest {

    @Test
    void aBillIsChangingWhileItsStatusIsBB1OrB2() {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("remark");
        Object revising = ChangeModelHost.saveBill("PO-1", "B1", 1).getPkValue();
        Object submitted = ChangeModelHost.saveBill("PO-2", "B2", 1).getPkValue();
        Object valid = ChangeModelHost.saveBill("PO-3", "C", 2).getPkValue();
        // getInstance is given null here. Each call then takes the bill's pk first and the entity
        // key second.
        BOSUDFunction function = new GetBillIsChanging().getInstance(null);

        assertEquals(true, function.call(revising, BILL));
        assertEquals(true, function.call(submitted, BILL));
        assertEquals(false, function.call(valid, BILL));
        // A call with only one argument must raise a parameter-configuration error rather than
        // return false.
        KDBizException e = assertThrows(KDBizException.class, () -> function.call(revising));
        assertTrue(e.getMessage().contains("函数参数配置异常"));
    }
}
