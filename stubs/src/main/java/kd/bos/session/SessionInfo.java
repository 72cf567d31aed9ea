// Stand-in for the Kingdee platform's SessionInfo: the tenant, account and language of a session.
package kd.bos.session;

import kd.bos.lang.Lang;

public class SessionInfo {

    private final String tenantId;

    private final String accountId;

    private final Lang lang;

    public SessionInfo(String tenantId, String accountId, Lang lang) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.lang = lang;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }
}
