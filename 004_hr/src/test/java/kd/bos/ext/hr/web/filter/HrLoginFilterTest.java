/*
 * Drives HrLoginFilter through one FilterHost shared by every test, sending raw header lines and
 * checking the raw response text by prefix, substring or suffix. Before each test a fresh guest
 * platform session for account acc1 is opened, and a stub HR login service is registered with the
 * dispatch helper. The stub accepts auth info whose decoded text ends in "_1234", returns a config
 * that redirects to hr_biz in zh_CN, and drops op logs. The tests cover login at
 * /hr/auth/login.do, later requests that carry KHRSESSIONID, refusal without a platform session,
 * an expired HR session and the getConfig rewrite.
 */
package kd.bos.ext.hr.web.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
import kd.bos.ext.hr.web.dto.LoginConfigDTO;
import kd.bos.ext.hr.web.dto.LoginOpDTO;
import kd.bos.ext.hr.web.util.HrUserCacheUtil;
import kd.bos.lang.Lang;
import kd.bos.login.utils.LoginUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

class HrLoginFilterTest {

    /**
     * Referer line for login requests; the login test expects its accountId, loginConfigNumber and
     * bizUserId values to reappear in the redirect URL.
     */
    private static final String MOBILE_LOGIN_PAGE = "Referer: http://127.0.0.1/ierp/mobile.html?accountId=acc1"
            + "＆loginConfigNumber=lc1＆form=hbss_commonloginmob＆bizUserId=u1";

    /**
     * Started once before all tests and closed after all, so the filter instance is shared across
     * tests.
     */
    private static FilterHost host;

    private String guestSession;

    @BeforeAll
    static void startTheHost() throws Exception {
        host = new FilterHost(new HrLoginFilter());
    }

    @AfterAll
    static void stopTheHost() throws Exception {
        host.close();
    }

    @BeforeEach
    void openAGuestSession() {
        // Clears registered services and recorded calls, so the call index read in the login test
        // counts only that test's dispatches.
        DispatchServiceHelper.reset();
        guestSession = "Cookie: KERPSESSIONID=" + LoginUtils.getGuestSessionId("acc1", "", Lang.zh_CN, "127.0.0.1");
        // The anonymous object implements no interface, so its public methods can only be reached
        // by name through reflection.
        DispatchServiceHelper.registerService("hrmp", "hbss", "IHBSSLoginService", new Object() {
            public boolean isHrLogin(String authInfo) {
                // For example, the auth info cached in the login test decodes to text ending in
                // "_1234", so it counts as an HR login.
                return Encrypters.decode(authInfo).endsWith("_1234");
            }

            public LoginConfigDTO getHrLoginConfig(String number) {
                LoginConfigDTO config = new LoginConfigDTO();
                config.setRedirectFormId("hr_biz");
                config.setLangCode("zh_CN");
                return config;
            }

            public void insertLoginOpLog(LoginOpDTO op) {
            }
        });
    }

    @Test
    void aVerifiedHrUserIsLoggedInAndItsLaterRequestsPass() throws Exception {
        // The cache key auth_r1 pairs with randomTag=r1 in the login query.
        HrUserCacheUtil.set("acc1", "auth_r1", Encrypters.encode("13800000000_138****0000_1234"));
        String login = host.get("/hr/auth/login.do?bizUserId=u1&randomTag=r1&form=hr_biz&loginConfigNumber=lc1",
                guestSession, MOBILE_LOGIN_PAGE);
        assertTrue(login.startsWith("HTTP/1.1 302"), login);
        assertTrue(login.contains("/ierp/mobile.html?userId=Guest&needReset=true&accountId=acc1&form=hr_biz"
                + "&loginConfigNumber=lc1&bizUserId=u1&language=zh_CN"), login);
        // The HR session id must start with the account id and an underscore.
        Matcher cookie = Pattern.compile("Set-Cookie: KHRSESSIONID=(acc1_\\w+)").matcher(login);
        assertTrue(cookie.find(), login);
        assertEquals("u1", HrUserCacheUtil.getCacheHrUserVO("acc1", cookie.group(1)).getBizUserId());
        // The third recorded dispatch call carries the op log, and its type must be "login".
        assertEquals("login", ((LoginOpDTO) DispatchServiceHelper.getCalls().get(2).params[0]).getOpType());

        // Sending both cookies lets the request through to the target, which answers with
        // "reached".
        String later = host.get("/form/batchInvokeAction.do", guestSession + "; KHRSESSIONID=" + cookie.group(1));
        assertTrue(later.contains("reached"), later);
    }

    @Test
    void aLoginWhoseSessionCannotBeBuiltIsNotRedirected() throws Exception {
        HrUserCacheUtil.set("acc1", "auth_r1", Encrypters.encode("13800000000_138****0000_1234"));
        // Same login as the first test except the Referer, which lacks loginConfigNumber, form and
        // bizUserId; no 302 is sent.
        String login = host.get("/hr/auth/login.do?bizUserId=u1&randomTag=r1&form=hr_biz&loginConfigNumber=lc1",
                guestSession, "Referer: http://127.0.0.1/ierp/mobile.html?accountId=acc1");
        assertFalse(login.startsWith("HTTP/1.1 302"), login);
    }

    @Test
    void aLoginWithoutAPlatformSessionIsRefused() throws Exception {
        // No Cookie header, so there is no platform session and the body ends with the refusal
        // text.
        String answer = host.get("/hr/auth/login.do?bizUserId=u1&randomTag=r1", MOBILE_LOGIN_PAGE);
        assertTrue(answer.endsWith("invalidSession,refuse request"), answer);
    }

    @Test
    void anExpiredHrSessionIsSentToTheExpiryPage() throws Exception {
        // acc1_gone was never cached, so the answer blanks the cookie and returns an openUrl
        // action to the hbss_urlexpiry form of acc1.
        String answer = host.get("/form/batchInvokeAction.do", guestSession + "; KHRSESSIONID=acc1_gone");
        assertTrue(answer.contains("Set-Cookie: KHRSESSIONID=;"), answer);
        assertTrue(answer.endsWith("[{\"p\":[{\"openStyle\":\"0\",\"url\":\"/ierp/index.html?userId=Guest&needReset=true"
                + "&accountId=acc1&formId=hbss_urlexpiry\"}],\"a\":\"openUrl\"}]"), answer);
    }

    @Test
    void theLoginPageOpensTheCommonLoginFormForTheBizForm() throws Exception {
        // params is the URL-encoded {"formId":"hr_biz"}; with this Referer it is rewritten to open
        // hbss_commonlogin with hr_biz as bizFormId.
        String answer = host.get("/form/getConfig.do?params=%7B%22formId%22%3A%22hr_biz%22%7D", guestSession,
                "Referer: http://127.0.0.1/ierp/index.html?loginConfigNumber=lc1＆formId=hbss_commonlogin");
        assertTrue(answer.endsWith("reached null null {\"formId\":\"hbss_commonlogin\",\"bizFormId\":\"hr_biz\"}"), answer);
        // A Referer without those values leaves params untouched.
        String other = host.get("/form/getConfig.do?params=x", "Referer: http://127.0.0.1/ierp/index.html?a=1");
        assertTrue(other.endsWith("reached null null x"), other);
    }
}
