/*
 * Carries one reverse request: organisation, book type and period, each given as id, number and
 * name, plus a year-month string, a ticket type and a list of voucher ids. Unlike ArchiveParamVo
 * it has only the implicit no-argument constructor, so every field starts null and is filled
 * through setters. No field is validated, and the ids list is kept by reference.
 */
package kd.bos.ext.fi.evp.model;

import java.util.List;

/**
 * 
 * 调用对方接口提供的json转换类
 *
 */
public class ReverseParamVo {

	private Long orgid;
	private String orgnumber;
	private String orgname;

	/**
	 * Book type appears here but not in ArchiveParamVo; it is set and read like the other id,
	 * number and name groups.
	 */
	private Long booktypeid;
	private String booktypenumber;
	private String booktypename;

	private Long periodid;
	private String periodnumber;
	private String periodname;

	private String yearandmonth;

	private List<Long> ids; // 凭证ID

    private String tickettype; // 票类型

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public String getOrgnumber() {
		return orgnumber;
	}

	public void setOrgnumber(String orgnumber) {
		this.orgnumber = orgnumber;
	}

	public String getOrgname() {
		return orgname;
	}

	public void setOrgname(String orgname) {
		this.orgname = orgname;
	}

	public Long getBooktypeid() {
		return booktypeid;
	}

	public void setBooktypeid(Long booktypeid) {
		this.booktypeid = booktypeid;
	}

	public String getBooktypenumber() {
		return booktypenumber;
	}

	public void setBooktypenumber(String booktypenumber) {
		this.booktypenumber = booktypenumber;
	}

	public String getBooktypename() {
		return booktypename;
	}

	public void setBooktypename(String booktypename) {
		this.booktypename = booktypename;
	}

	public Long getPeriodid() {
		return periodid;
	}

	public void setPeriodid(Long periodid) {
		this.periodid = periodid;
	}

	public String getPeriodnumber() {
		return periodnumber;
	}

	public void setPeriodnumber(String periodnumber) {
		this.periodnumber = periodnumber;
	}

	public String getPeriodname() {
		return periodname;
	}

	public void setPeriodname(String periodname) {
		this.periodname = periodname;
	}

	public String getYearandmonth() {
		return yearandmonth;
	}

	public void setYearandmonth(String yearandmonth) {
		this.yearandmonth = yearandmonth;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes to it alter this object's
	 * content.
	 */
	public List<Long> getIds() {
		return ids;
	}

	public void setIds(List<Long> ids) {
		this.ids = ids;
	}

	public String getTickettype() {
		return tickettype;
	}

	public void setTickettype(String tickettype) {
		this.tickettype = tickettype;
	}

	@Override
	public String toString() {
		// Includes every field, with ids printed by the list's own toString.
		return "ReverseParamVo [orgid=" + orgid + ", orgnumber=" + orgnumber + ", orgname=" + orgname + ", booktypeid="
				+ booktypeid + ", booktypenumber=" + booktypenumber + ", booktypename=" + booktypename + ", periodid="
				+ periodid + ", periodnumber=" + periodnumber + ", periodname=" + periodname + ", yearandmonth="
				+ yearandmonth + ", ids=" + ids + ", tickettype=" + tickettype + "]";
	}

	

}
