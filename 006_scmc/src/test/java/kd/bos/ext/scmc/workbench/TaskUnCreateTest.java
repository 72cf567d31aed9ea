/*
 * Checks that TaskUnCreate registers WorkBenchTaskUnCreateService with business type
 * WorkBenchTaskUnCreate, using the shared assertion.
 */
package kd.bos.ext.scmc.workbench;

import org.junit.jupiter.api.Test;

class TaskUnCreateTest {

    @Test
    void itRegistersTheWorkbenchTaskRemoval() {
        TaskCreateTest.assertRegisters(new TaskUnCreate(), "WorkBenchTaskUnCreateService", "WorkBenchTaskUnCreate");
    }
}
