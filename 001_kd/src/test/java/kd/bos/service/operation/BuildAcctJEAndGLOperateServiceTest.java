/*
 * Runs the accounting-entry build operation over bill ids where some were never saved, with the
 * engine registered as an object that answers null. It checks that missing ids are reported per
 * bill, that an all-missing selection fails before the engine is called, and that a custom range
 * (iscustom "1") skips the existence check.
 */
package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.ext.fi.ai.v2.fah.operation.BuildAcctJEAndPostToGLService;
import kd.bos.servicehelper.DispatchServiceHelper;

/** The base of the accounting-entry services, through BuildAcctJEAndPostToGLService: bills that are gone. */
class BuildAcctJEAndGLOperateServiceTest {

    private long stored;

    @BeforeEach
    void host() {
        DapTestHost.reset();
        stored = DapTestHost.saveBill("AR-001");
        // Any call to the engine reaches this object and returns null; the calls are recorded, and
        // the second test reads them.
        DispatchServiceHelper.registerService("fi", "ai", "IBuildXLAAndGLService", new Object() {
            public String buildXLAAndGL(String billType, Set<Long> billIds, String param) {
                return null;
            }
        });
    }

    private OperationResult build(String isCustom, Object... ids) throws Exception {
        OperateOption option = OperateOption.create();
        option.setVariableValue("iscustom", isCustom);
        return DapTestHost.service(new BuildAcctJEAndPostToGLService(), "buildacctje", option).excute(ids);
    }

    @Test
    void aSelectedBillThatIsGoneIsReported() throws Exception {
        OperationResult result = build("0", stored, 404L);

        assertTrue(result.getSuccessPkIds().contains(stored));
        assertEquals(404L, result.getAllErrorInfo().get(0).getPkValue());
        // The message says the data does not exist.
        assertEquals("数据不存在", result.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void whenNoSelectedBillIsLeftTheOperationFailsWithoutCallingTheEngine() throws Exception {
        OperationResult result = build("0", 404L, 405L);

        assertFalse(result.isSuccess());
        // The message says the data no longer exists and the page should be refreshed.
        assertEquals("数据已不存在，请刷新页面。", result.getMessage());
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }

    @Test
    void aCustomRangeDoesNotCheckTheBillsAreThere() throws Exception {
        OperationResult result = build("1", 404L);

        assertTrue(result.getAllErrorInfo().isEmpty());
    }
}
