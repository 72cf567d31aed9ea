/*
 * JSON-mapped reply from the scan system, made up of a status code, a text description and a
 * payload in data.
 */
package kd.bos.ext.fi.bei.scan;

/**
 * 扫描（影像）系统的应答，errcode 为 0000 时成功
 */
public class ScanResponse {

	private String errcode;

	private String description;

	/**
	 * Holds the token and page address; read it only after errcode shows success.
	 */
	private ScanResponseData data;

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ScanResponseData getData() {
		return data;
	}

	public void setData(ScanResponseData data) {
		this.data = data;
	}
}
