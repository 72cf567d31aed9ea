// Stand-in for the Kingdee platform's RequestContextCreator: the RequestContext of a session, set for the thread.
package kd.bos.context;

import javax.servlet.http.HttpServletRequest;

import kd.bos.session.SessionInfo;

public class RequestContextCreator {

    public static RequestContext create(HttpServletRequest request, String sessionId, SessionInfo sessionInfo) {
        RequestContext context = new RequestContext();
        context.setAccountId(sessionInfo.getAccountId());
        context.setTenantId(sessionInfo.getTenantId());
        context.setLang(sessionInfo.getLang());
        RequestContext.set(context);
        return context;
    }
}
