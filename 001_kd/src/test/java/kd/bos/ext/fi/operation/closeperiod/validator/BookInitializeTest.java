package kd.bos.ext.fi.operation.closeperiod.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.operation.closeperiod.CloseHost;

class BookInitializeTest {

    private CloseHost host;

    @BeforeEach
    void host() throws Exception {
        host = new CloseHost();
    }

    @Test
    void aBookWithoutSystemStatusHasNoBookInformation() throws Exception {
        assertEquals(Collections.singletonMap(13L, "账簿信息不存在"), host.errors(host.close(11, 13)));
        assertEquals(1002L, host.period(11));
    }

    @Test
    void aBookAlreadyRefusedIsNotLookedUp() throws Exception {
        host.lockElsewhere(13L);

        assertEquals(Collections.singletonMap(13L, "当前组织正在结账中"), host.errors(host.close(13)));
    }
}
