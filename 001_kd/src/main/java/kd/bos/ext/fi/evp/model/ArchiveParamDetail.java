/*
 * Holds one detail row of an archive request: identifiers of a bill and a voucher, their numbers,
 * dates and two URL strings. Each field is set and read through a plain getter and setter pair
 * with no checks, so any field may be null. ArchiveParamVo groups a list of these rows per
 * organisation and period.
 */
package kd.bos.ext.fi.evp.model;

/**
 * 
 * 调用对方接口提供的json转换类
 *
 */
public class ArchiveParamDetail {

	private Long id;
	
	
	/**
	 * Typed as Object rather than Long, so whatever value the caller sets is kept as is and
	 * printed through its own toString.
	 */
	private Object  billid;
	
	
	private Object  voucherid;
	
	private String  voucherno;
	
	/**
	 * Dates are kept as plain strings; no format is enforced here.
	 */
	private String  bookdate;
	
	
	private String  billno;
	private String  fileurl;
	private String  xbrlurl;
	private String  billdate;

	
	
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Object  getBillid() {
		return billid;
	}
	public void setBillid(Object  billid) {
		this.billid = billid;
	}
	public String getBillno() {
		return billno;
	}
	public void setBillno(String billno) {
		this.billno = billno;
	}
	public String getFileurl() {
		return fileurl;
	}
	public void setFileurl(String fileurl) {
		this.fileurl = fileurl;
	}
	public String getXbrlurl() {
		return xbrlurl;
	}
	public void setXbrlurl(String xbrlurl) {
		this.xbrlurl = xbrlurl;
	}
	public String getBilldate() {
		return billdate;
	}
	public void setBilldate(String billdate) {
		this.billdate = billdate;
	}
	public Object  getVoucherid() {
		return voucherid;
	}
	public void setVoucherid(Object  voucherid) {
		this.voucherid = voucherid;
	}
	public String getBookdate() {
		return bookdate;
	}
	public void setBookdate(String bookdate) {
		this.bookdate = bookdate;
	}
	public String getVoucherno() {
		return voucherno;
	}
	public void setVoucherno(String voucherno) {
		this.voucherno = voucherno;
	}
	@Override
	public String toString() {
		return "ArchiveParamDetail [id=" + id + ", billid=" + billid + ", voucherid=" + voucherid + ", voucherno="
				+ voucherno + ", bookdate=" + bookdate + ", billno=" + billno + ", fileurl=" + fileurl + ", xbrlurl="
				+ xbrlurl + ", billdate=" + billdate + "]";
	}

	
	
}
