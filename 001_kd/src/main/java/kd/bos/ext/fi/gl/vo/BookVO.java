/*
 * Holds one accounting book's settings as a serializable value object: organisation, book type,
 * period type, start and current period ids, and whether initialisation has ended.
 * ReachPeriodValidator reads the period type and the end-of-initialisation flag from it, through
 * the close data it gets for each book.
 */
package kd.bos.ext.fi.gl.vo;

import java.io.Serializable;

/**
 * 账簿信息：组织、账簿类型、期间类型、启用期间、当前期间、是否结束初始化
 */
public class BookVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long orgId;
    private long bookTypeId;
    private long periodTypeId;
    private long startPeriodId;
    private long curPeriodId;
    /**
     * False until set; ReachPeriodValidator rejects a book with this false before any period
     * check.
     */
    private boolean endInit;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    /**
     * Returns the primitive field boxed as a Long, so the result is never null and an unset period
     * reads as 0.
     */
    public Long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public boolean isEndInit() {
        return endInit;
    }

    public void setEndInit(boolean endInit) {
        this.endInit = endInit;
    }
}
