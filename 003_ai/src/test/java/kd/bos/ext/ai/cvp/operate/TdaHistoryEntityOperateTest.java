/*
 * Applies TdaEntityOperateTest's licence-check assertion to TdaHistoryEntityOperate as well.
 */
package kd.bos.ext.ai.cvp.operate;

import org.junit.jupiter.api.Test;

class TdaHistoryEntityOperateTest {

    @Test
    void itStopsAtTheLicenceCheckAndOpensNothing() {
        TdaEntityOperateTest.assertStopsAtTheLicenceCheck(new TdaHistoryEntityOperate());
    }
}
