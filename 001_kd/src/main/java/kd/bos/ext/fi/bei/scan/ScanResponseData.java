/*
 * Payload of a scan reply: an access token and a page address, both plain strings filled by JSON
 * mapping.
 */
package kd.bos.ext.fi.bei.scan;

/**
 * 扫描（影像）系统应答的数据：token、回单扫描页面地址
 */
public class ScanResponseData {

	private String accessToken;

	private String bankReceiptPageUrl;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getBankReceiptPageUrl() {
		return bankReceiptPageUrl;
	}

	public void setBankReceiptPageUrl(String bankReceiptPageUrl) {
		this.bankReceiptPageUrl = bankReceiptPageUrl;
	}
}
