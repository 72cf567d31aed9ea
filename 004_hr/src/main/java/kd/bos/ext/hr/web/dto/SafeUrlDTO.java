/*
 * Serializable bean linking a safe short link to its original URL and expiry time. The Date is
 * stored and returned as the same object, so changes made by a caller show through.
 */
package kd.bos.ext.hr.web.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 安全短链接对应的原链接及其失效时间
 */
public class SafeUrlDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String originUrl;

	private Date expiryTime;

	public String getOriginUrl() {
		return originUrl;
	}

	public void setOriginUrl(String originUrl) {
		this.originUrl = originUrl;
	}

	public Date getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(Date expiryTime) {
		this.expiryTime = expiryTime;
	}
}
