/*
 * Tests the scan-system client against a local ScanSystemServer, started once for the class with
 * one client ("erp" / "secret") and one stored image. Each test first removes the cached token and
 * its timeout, so a test's first call has to ask the server. The tests check four things: the page
 * and image URLs share one access token, the image bytes come back, a refused sign or an
 * unreachable server gives the token error, and a cached token is reused until its stored timeout
 * is two hours old.
 */
package kd.bos.ext.fi.bei.ocr.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.bei.ocr.invoke.ScanSystemFactory;
import kd.bos.ext.fi.bei.util.EBBizNCException;
import kd.bos.ext.fi.bei.util.TmcCacheHelper;
import scansystem.ScanSystemServer;

class ScanServiceImplTest {

    private static final String PHONE = "13800000000";

    /**
     * Stored under "file-1" before any test and compared byte for byte with what getImage returns.
     */
    private static final byte[] RECEIPT = "receipt image".getBytes(StandardCharsets.UTF_8);

    private static ScanSystemServer scanSystem;

    @BeforeAll
    static void startScanSystem() throws IOException {
        scanSystem = ScanSystemServer.start();
        // The credentials of the successful calls; calls with secret "wrong" are expected to fail
        // unless a cached token is used instead.
        scanSystem.addClient("erp", "secret");
        scanSystem.putImage("file-1", RECEIPT);
    }

    @AfterAll
    static void stopScanSystem() {
        scanSystem.close();
    }

    /** No token kept from before: each test asks the scan system. */
    @BeforeEach
    void forgetToken() {
        // Both keys are removed because aTokenIsKeptForTwoHours shows a cached token is used even
        // with a wrong secret, so a token left by an earlier test would hide the server's answer.
        TmcCacheHelper.getSessionlessCacheInstance().remove("imisys_token");
        TmcCacheHelper.getSessionlessCacheInstance().remove("imisys_timeout");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // A non-empty buffer makes read block for at least one byte or return -1, so the loop
        // copies until end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    void theScanPageAndAReceiptImageComeFromTheScanSystem() throws IOException {
        String page = ScanSystemFactory.getScanService().getScanSystem("erp", "secret", scanSystem.getUrl(), PHONE);
        String imageUrl = ScanServiceImpl.getImgsysUrl("erp", "secret", scanSystem.getUrl(), PHONE, "file-1");

        // Everything after "access_token=" is taken as the token, so it must be the page URL's
        // last parameter; the image URL is expected to carry the same token.
        String token = page.substring(page.indexOf("access_token=") + "access_token=".length());
        assertTrue(page.startsWith(scanSystem.getUrl() + "imgsys/bill/erp/bankReceipt/page?access_token="));
        assertEquals(scanSystem.getUrl() + "/imgsys/bill/erp/bankReceipt/view?access_token=" + token + "&fileId=file-1", imageUrl);
        try (InputStream image = ScanServiceImpl.getImage("erp", "secret", scanSystem.getUrl(), PHONE, "file-1")) {
            assertArrayEquals(RECEIPT, read(image));
        }
    }

    @Test
    void aRefusedSignGivesTheTokenError() {
        EBBizNCException e = assertThrows(EBBizNCException.class,
            () -> ScanSystemFactory.getScanService().getScanSystem("erp", "wrong", scanSystem.getUrl(), PHONE));

        assertEquals("tmc.bei.TOKEN", e.getErrorCode().getCode());
        assertEquals("获取TOKEN失败：sign is wrong", e.getMessage());
    }

    @Test
    void aTokenIsKeptForTwoHours() {
        ScanServiceImpl.getImgsysUrl("erp", "secret", scanSystem.getUrl(), PHONE, "file-1");

        // A wrong secret still yields a URL, because the token cached by the call above is used
        // without signing again.
        assertTrue(ScanServiceImpl.getImgsysUrl("erp", "wrong", scanSystem.getUrl(), PHONE, "file-1").contains("access_token="));
        // Backdates the stored timeout, kept as a millisecond string, by 2 × 3600 × 1000 =
        // 7,200,000 ms, so the token counts as expired and the next call signs again and fails.
        TmcCacheHelper.getSessionlessCacheInstance().put("imisys_timeout", String.valueOf(System.currentTimeMillis() - 2L * 3600 * 1000));
        assertThrows(EBBizNCException.class, () -> ScanServiceImpl.getImgsysUrl("erp", "wrong", scanSystem.getUrl(), PHONE, "file-1"));
    }

    @Test
    void anUnreachableScanSystemGivesTheTokenError() throws IOException {
        String url;
        // Started and closed at once, leaving a URL whose server is gone.
        try (ScanSystemServer stopped = ScanSystemServer.start()) {
            url = stopped.getUrl();
        }

        EBBizNCException e = assertThrows(EBBizNCException.class,
            () -> ScanSystemFactory.getScanService().getScanSystem("erp", "secret", url, PHONE));
        // Unlike the refused sign, no reason text follows the prefix, since no server replied.
        assertEquals("获取TOKEN失败", e.getMessage());
    }
}
