/*
 * Records one change of a bill's bookkeeping date when the bill is moved into the next month: the
 * date before (oldbookdate) and after (bookdate), plus the bill's identifiers and an index. It is
 * a serializable bean, so it can travel inside BookdateRecondsParam.
 */
package kd.bos.ext.fi.ai;

import java.io.Serializable;
import java.util.Date;

/**
 * 记账日期变更记录（转入下月）
 */
public class BookdateReconds implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long billno;

    private Long sourcebillid;

    private String billtype;

    private Date oldbookdate;

    private Date bookdate;

    /**
     * index is a primitive int, so it reads 0 when never set, whereas the Long and Date fields
     * read null.
     */
    private int index;

    public Long getBillno() {
        return billno;
    }

    public void setBillno(Long billno) {
        this.billno = billno;
    }

    public Long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(Long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public Date getOldbookdate() {
        return oldbookdate;
    }

    public void setOldbookdate(Date oldbookdate) {
        this.oldbookdate = oldbookdate;
    }

    public Date getBookdate() {
        return bookdate;
    }

    public void setBookdate(Date bookdate) {
        this.bookdate = bookdate;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
