package kd.bos.ext.scmc.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GetInnerCustomerTest {

    /** Stores a partner (customer or supplier) of an internal company, enabled or not, in a status. */
    static Object savePartner(String entity, long org, boolean enable, String status) {
        DynamicObject partner = BusinessDataServiceHelper.newDynamicObject(entity);
        partner.set("internal_company", org);
        partner.set("enable", enable);
        partner.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{partner});
        return partner.getPkValue();
    }

    /** The function answers the enabled, audited partner of the org; 0 for an org with none; null for no org. */
    static void assertInnerPartner(String entity, BOSUDFunction function) {
        // The store is cleared here because the supplier test calls this helper as well.
        DataStore.clear();
        // Only the third partner qualifies: the first is disabled, the second has status A, and
        // the fourth belongs to org 8.
        savePartner(entity, 7L, false, "C");
        savePartner(entity, 7L, true, "A");
        Object partner = savePartner(entity, 7L, true, "C");
        savePartner(entity, 8L, true, "C");

        assertEquals(partner, function.call(7L));
        assertEquals(0L, function.call(9L));
        assertNull(function.call(0L));
        // A call with no argument throws.
        assertThrows(KDBizException.class, () -> function.call());
    }

    @Test
    void itAnswersTheInternalCustomerOfTheOrg() {
        assertInnerPartner("bd_customer", new GetInnerCustomer().getInstance(null));
    }
}
