package kd.bos.ext.fi.ai.v2.fah.operation;

import org.junit.jupiter.api.Test;

class BuildEventAndXLAServiceTest {

    @Test
    void theEngineBuildsTheEventsAndEntriesOfTheBills() throws Exception {
        BuildAcctJEAndPostToGLServiceTest.runOnTwoBills(new BuildEventAndXLAService());
    }
}
