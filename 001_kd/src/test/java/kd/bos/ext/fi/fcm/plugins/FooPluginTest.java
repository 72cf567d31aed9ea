/*
 * Checks that FooPlugin always fails: its message is "无参数" without define parameters, and
 * otherwise it is the parameter map's toString.
 */
package kd.bos.ext.fi.fcm.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;

class FooPluginTest {

    @Test
    void theSampleItemFailsTellingTheParametersItWasGiven() throws Throwable {
        CheckContext context = new CheckContext(7L, "1GL", "", 1001L, null, null);
        CheckResult noParams = new FooPlugin().execute(context);
        // The same context is reused, and it gets parameters only after the first run.
        context.setPluginDefineParams(Collections.singletonMap("days", 3));
        CheckResult withParams = new FooPlugin().execute(context);

        assertFalse(noParams.getIsSuccess());
        assertEquals(Collections.singletonList("无参数"), noParams.getMessages());
        assertFalse(withParams.getIsSuccess());
        assertEquals(Collections.singletonList("{days=3}"), withParams.getMessages());
    }
}
