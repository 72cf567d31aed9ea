/*
 * Carries one archive request: the organisation and the accounting period, each given as id,
 * number and name, plus a year-month string, a ticket type and the list of ArchiveParamDetail
 * rows. The all-fields constructor is the only one, so an instance is built with every value at
 * once, and setters can then replace any single field. Nothing is validated, and the details list
 * is held by reference, so later changes to the caller's list show up here.
 */
package kd.bos.ext.fi.evp.model;

import java.util.List;

/**
 * 
 * 调用对方接口提供的json转换类
 *
 */
public class ArchiveParamVo {

	private Long orgid;
    private String orgnumber;
    private String orgname;
    
    private Long periodid;
    private String periodnumber;
    private String periodname;
    
    /**
     * Free-form string; no year-month format is checked here.
     */
    private String yearandmonth;
    
    private String tickettype; // 票类型，取值见TicketType枚举
    
    private List<ArchiveParamDetail> details;

    
    
  
    
    /**
     * Takes the values in field order and assigns each one directly; null is accepted for every
     * argument, including details.
     */
    public ArchiveParamVo(Long orgid, String orgnumber, String orgname, Long periodid, String periodnumber,
			String periodname, String yearandmonth, String tickettype, List<ArchiveParamDetail> details) {
		super();
		this.orgid = orgid;
		this.orgnumber = orgnumber;
		this.orgname = orgname;
		this.periodid = periodid;
		this.periodnumber = periodnumber;
		this.periodname = periodname;
		this.yearandmonth = yearandmonth;
		this.tickettype = tickettype;
		this.details = details;
	}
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
	public String getTickettype() {
		return tickettype;
	}
	public void setTickettype(String tickettype) {
		this.tickettype = tickettype;
	}
	public List<ArchiveParamDetail> getDetails() {
		return details;
	}
	public void setDetails(List<ArchiveParamDetail> details) {
		this.details = details;
	}
	
	/**
	 * Prints details through the list's own toString, which for standard List implementations
	 * calls ArchiveParamDetail.toString on each row.
	 */
	@Override
	public String toString() {
		return "ArchiveParamVo [orgid=" + orgid + ", orgnumber=" + orgnumber + ", orgname=" + orgname + ", periodid="
				+ periodid + ", periodnumber=" + periodnumber + ", periodname=" + periodname + ", yearandmonth="
				+ yearandmonth + ", tickettype=" + tickettype + ", details=" + details + "]";
	}
    
 
    
}
