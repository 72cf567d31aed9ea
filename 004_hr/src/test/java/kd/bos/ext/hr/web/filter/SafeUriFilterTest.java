/*
 * Checks the short-link filter through an embedded web host, with stubbed services for resolving
 * links and loading login configs. A link resolving to an origin URL with login parameters is
 * expected to redirect to the common login page, or, when a live HR session is cached, straight to
 * the business form. Unknown or expired links go to the expiry page, and URIs that are not short
 * links reach the servlet. An unknown login config and failing services are answered in the
 * response body.
 */
package kd.bos.ext.hr.web.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.web.dto.LoginConfigDTO;
import kd.bos.ext.hr.web.dto.SafeUrlDTO;
import kd.bos.ext.hr.web.util.HrUserCacheUtil;
import kd.bos.ext.hr.web.vo.HrUserSessionVO;
import kd.bos.servicehelper.DispatchServiceHelper;

class SafeUriFilterTest {

    /**
     * The origin carries the form, the login config number and the business user, which the
     * redirects below must carry over.
     */
    private static final String ORIGIN = "http://127.0.0.1/ierp/mobile.html?form=hr_biz&loginConfigNumber=lc1&bizUserId=u1";

    private static FilterHost host;

    /**
     * Shared with the stub, so a test can change the origin or the expiry after setup and the next
     * request sees the change.
     */
    private SafeUrlDTO safeUrl;

    @BeforeAll
    static void startTheHost() throws Exception {
        host = new FilterHost(new SafeUriFilter());
    }

    @AfterAll
    static void stopTheHost() throws Exception {
        host.close();
    }

    @BeforeEach
    void registerTheShortLinks() {
        DispatchServiceHelper.reset();
        safeUrl = new SafeUrlDTO();
        safeUrl.setOriginUrl(ORIGIN);
        // Expires one minute after setup, so it is still live during a test unless a test moves
        // it.
        safeUrl.setExpiryTime(new Date(System.currentTimeMillis() + 60000));
        DispatchServiceHelper.registerService("hrmp", "hbss", "IHBSSSafeUrlService", new Object() {
            public SafeUrlDTO shortToLong(String uri) {
                // Only "/hr/Ab12?a=acc1" resolves to the shared DTO; any other URI gets an empty
                // one.
                return "/hr/Ab12?a=acc1".equals(uri) ? safeUrl : new SafeUrlDTO();
            }
        });
        DispatchServiceHelper.registerService("hrmp", "hbss", "IHBSSLoginService", new Object() {
            public LoginConfigDTO getHrLoginConfig(String number) {
                // Only lc1 is known; any other number gives null, which the last test relies on.
                if (!"lc1".equals(number)) {
                    return null;
                }
                LoginConfigDTO config = new LoginConfigDTO();
                config.setLoginConfigNumber(number);
                config.setRedirectFormId("hr_biz");
                config.setLangCode("en_US");
                return config;
            }
        });
    }

    private static String location(String answer) {
        assertTrue(answer.startsWith("HTTP/1.1 302"), answer);
        // The Location value starts 10 characters after "Location: ", the length of that label,
        // and ends at the next CRLF.
        return answer.substring(answer.indexOf("Location: ") + 10, answer.indexOf("\r\n", answer.indexOf("Location: ")));
    }

    @Test
    void aShortLinkLeadsToTheLoginPageOrForALoggedInUserToTheBizForm() throws Exception {
        // With no HR session, the link goes to the common login page: the origin's form becomes
        // bizFormId, and the config's en_US becomes the language.
        assertTrue(location(host.get("/hr/Ab12?a=acc1")).endsWith("/ierp/index.html?userId=Guest&needReset=true&accountId=acc1"
                + "&formId=hbss_commonlogin&loginConfigNumber=lc1&bizFormId=hr_biz&bizUserId=u1&language=en_US"));
        HrUserSessionVO session = new HrUserSessionVO();
        session.setAccountId("acc1");
        session.setLoginConfigNumber("lc1");
        session.setBizUserId("u1");
        session.setBizFormId("hr_biz");
        session.setTimeout(System.currentTimeMillis() + 60000);
        // A session for the same account, config, user and form, valid for one more minute, cached
        // under acc1_s1.
        HrUserCacheUtil.set("acc1", "acc1_s1", JSON.toJSONString(session));
        // With that session's cookie, the redirect goes straight to hr_biz, and the language is
        // expected to be zh_CN, not the config's en_US.
        assertTrue(location(host.get("/hr/Ab12?a=acc1", "Cookie: KHRSESSIONID=acc1_s1")).endsWith(
                "/ierp/index.html?userId=Guest&needReset=true&accountId=acc1&formId=hr_biz&loginConfigNumber=lc1"
                        + "&bizUserId=u1&language=zh_CN"));
    }

    @Test
    void anUnknownOrExpiredLinkLeadsToTheExpiryPageAndOtherUrisPass() throws Exception {
        assertTrue(location(host.get("/hr/Zz9?a=acc1")).endsWith("formId=hbss_urlexpiry"));
        // The same link, now expired one second ago, also leads to the expiry page.
        safeUrl.setExpiryTime(new Date(System.currentTimeMillis() - 1000));
        assertTrue(location(host.get("/hr/Ab12?a=acc1")).endsWith("formId=hbss_urlexpiry"));
        // "/hr/a/b" with two path segments, and "/hr/Ab12" without the a parameter, are expected
        // to reach the servlet unchanged.
        assertTrue(host.get("/hr/a/b?a=acc1").endsWith("reached null null null"));
        assertTrue(host.get("/hr/Ab12").endsWith("reached null null null"));
    }

    @Test
    void aLinkToAPageWithoutLoginParametersLeadsThere() throws Exception {
        // An origin with no query, or with a query lacking the login parameters, is expected as
        // the redirect target exactly as stored.
        safeUrl.setOriginUrl("http://127.0.0.1/ierp/mobile.html");
        assertEquals("http://127.0.0.1/ierp/mobile.html", location(host.get("/hr/Ab12?a=acc1")));
        safeUrl.setOriginUrl("http://127.0.0.1/ierp/index.html?formId=hr_biz&debug");
        assertEquals("http://127.0.0.1/ierp/index.html?formId=hr_biz&debug", location(host.get("/hr/Ab12?a=acc1")));
    }

    @Test
    void anUnknownLoginConfigOrAFailingServiceIsAnswered() throws Exception {
        // The origin names lc9, which the login stub does not know, so the filter answers with
        // this text instead of redirecting.
        safeUrl.setOriginUrl("form=hr_biz&loginConfigNumber=lc9");
        assertTrue(host.get("/hr/Ab12?a=acc1").endsWith("loginConfig not found,number=lc9"));
        // With every service unregistered, resolving the link fails; the body after the blank line
        // is JSON with success false and an error message.
        DispatchServiceHelper.reset();
        String answer = host.get("/hr/Ab12?a=acc1");
        String body = answer.substring(answer.indexOf("\r\n\r\n") + 4);
        assertEquals(Boolean.FALSE, JSON.parseObject(body).getBoolean("success"));
        assertTrue(JSON.parseObject(body).getString("error").startsWith("系统错误，请联系系统管理员！"), body);
    }
}
