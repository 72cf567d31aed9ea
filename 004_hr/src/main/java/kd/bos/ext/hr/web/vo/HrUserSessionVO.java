/*
 * Holds one HR user's session state as a serializable bean that HrUserCacheUtil parses from JSON.
 * Readers compare timeout with the current clock to decide whether the session is still usable.
 */
package kd.bos.ext.hr.web.vo;

import java.io.Serializable;

/**
 * HR用户会话，timeout为会话失效的时间点（毫秒）
 */
public class HrUserSessionVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bizUserId;

	private String phone;

	private String loginPageUriParam;

	private String loginClientType;

	private String tenantId;

	private String accountId;

	private String loginConfigNumber;

	private String bizFormId;

	private String clientIP;

	/**
	 * Absolute expiry instant in epoch milliseconds, not a duration; a value below
	 * System.currentTimeMillis() makes getCacheHrUserVO drop the cached session.
	 */
	private long timeout;

	private long lastUpdateTime;

	public String getBizUserId() {
		return bizUserId;
	}

	public void setBizUserId(String bizUserId) {
		this.bizUserId = bizUserId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLoginPageUriParam() {
		return loginPageUriParam;
	}

	public void setLoginPageUriParam(String loginPageUriParam) {
		this.loginPageUriParam = loginPageUriParam;
	}

	public String getLoginClientType() {
		return loginClientType;
	}

	public void setLoginClientType(String loginClientType) {
		this.loginClientType = loginClientType;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getLoginConfigNumber() {
		return loginConfigNumber;
	}

	public void setLoginConfigNumber(String loginConfigNumber) {
		this.loginConfigNumber = loginConfigNumber;
	}

	public String getBizFormId() {
		return bizFormId;
	}

	public void setBizFormId(String bizFormId) {
		this.bizFormId = bizFormId;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	/**
	 * The value is compared directly with the clock, so a bean whose timeout was never set keeps 0
	 * and counts as expired at once.
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * For example, passing now plus 1800000 keeps the session valid for thirty minutes from now.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
