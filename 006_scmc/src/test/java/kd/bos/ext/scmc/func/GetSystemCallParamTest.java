/*
 * Checks the GetSystemCallParam function. It answers true only when an enabled
 * sbs_intersystemcallconf record has the given number. Otherwise it answers false, even for a
 * non-text argument; a call without arguments throws.
 */
package kd.bos.ext.scmc.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GetSystemCallParamTest {

    /**
     * Saves one call setting, identified by its number and enabled or not.
     */
    private static void saveConf(String number, boolean enable) {
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("sbs_intersystemcallconf");
        conf.set("number", number);
        conf.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{conf});
    }

    @Test
    void aSystemCallIsOnWhenItsSettingIsEnabled() {
        DataStore.clear();
        saveConf("WMS_IN", true);
        saveConf("WMS_OUT", false);
        BOSUDFunction function = new GetSystemCallParam().getInstance(null);

        assertEquals(true, function.call("WMS_IN"));
        assertEquals(false, function.call("WMS_OUT"));
        // A number with no saved setting answers false, the same as a disabled one.
        assertEquals(false, function.call("WMS_NONE"));
        // A non-text argument answers false instead of throwing.
        assertEquals(false, function.call(1L));
        assertThrows(KDBizException.class, () -> function.call());
    }
}
