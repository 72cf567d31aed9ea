/*
 * Body of the token request. The sign field is derived from clientId, timestamp and a client
 * secret that this class does not carry, so the three sent values must be set together.
 */
package kd.bos.ext.fi.bei.scan;

/**
 * 扫描（影像）系统获取token的请求体
 */
public class ScanTokenRequest {

	private String clientId;

	/** md5(clientId + clientSecret + timestamp) */
	private String sign;

	/**
	 * Must be the exact timestamp used when computing sign, or the two will not match.
	 */
	private long timestamp;

	private String fphoneNumber;

	private String language;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getFphoneNumber() {
		return fphoneNumber;
	}

	public void setFphoneNumber(String fphoneNumber) {
		this.fphoneNumber = fphoneNumber;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
