/*
 * Runs the event-and-entry building service through the same helpers as the posting service, so
 * both must dispatch the same kind of call and treat the engine's null, requestId and errorMsg
 * replies the same way.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

class BuildEventAndXLAServiceTest {

    @Test
    void theEngineBuildsTheEventsAndEntriesOfTheBills() throws Exception {
        BuildAcctJEAndPostToGLServiceTest.runOnTwoBills(new BuildEventAndXLAService());
    }

    @Test
    void onlyAnErrorOfTheEngineFailsTheBills() throws Exception {
        // A requestId reply means the engine accepted the request, which counts as success.
        assertTrue(BuildAcctJEAndPostToGLServiceTest.runWithReply(new BuildEventAndXLAService(), "{\"requestId\":1}")
                .isSuccess());
        OperationResult result = BuildAcctJEAndPostToGLServiceTest.runWithReply(new BuildEventAndXLAService(),
                "{\"errorMsg\":\"未配置分录规则\"}");
        assertFalse(result.isSuccess());
        assertEquals("未配置分录规则", result.getMessage());
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
