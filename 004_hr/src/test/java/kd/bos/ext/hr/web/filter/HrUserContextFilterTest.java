/*
 * Checks that requests from an HR user's business page carry the HR session into the request
 * context, and that other requests carry none. The servlet prints the context's ticket field, so a
 * JSON holding the client type and the session id shows whether the filter set it.
 */
package kd.bos.ext.hr.web.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HrUserContextFilterTest {

    private static FilterHost host;

    @BeforeAll
    static void startTheHost() throws Exception {
        host = new FilterHost(new HrUserContextFilter());
    }

    @AfterAll
    static void stopTheHost() throws Exception {
        host.close();
    }

    @Test
    void aRequestFromAnHrUsersBizPageCarriesTheHrSessionInItsContext() throws Exception {
        // mobile.html in the Referer gives clientType "mobile", and the KHRSESSIONID cookie value
        // becomes hrSessionId; the account stays null.
        String answer = host.get("/form/getConfig.do", "Cookie: KHRSESSIONID=acc1_s1",
                "Referer: http://127.0.0.1/ierp/mobile.html?accountId=acc1＆loginConfigNumber=lc1＆form=hr_biz");
        assertTrue(answer.contains("reached null {\"clientType\":\"mobile\",\"hrSessionId\":\"acc1_s1\"}"), answer);
    }

    @Test
    void theLoginPageOrARequestWithoutTheHrCookieGetsNoHrSession() throws Exception {
        // The same cookie, but sent from the common login page, gives no HR session.
        String login = host.get("/form/getConfig.do", "Cookie: KHRSESSIONID=acc1_s1",
                "Referer: http://127.0.0.1/ierp/index.html?loginConfigNumber=lc1＆formId=hbss_commonlogin");
        assertTrue(login.contains("reached null null"), login);
        // A business page with no HR cookie gives no HR session either.
        String noCookie = host.get("/form/getConfig.do",
                "Referer: http://127.0.0.1/ierp/mobile.html?loginConfigNumber=lc1＆form=hr_biz");
        assertTrue(noCookie.contains("reached null null"), noCookie);
    }
}
