/*
 * Serializable bean that DapWriteBackServiceImpl rebuilds from JSON and hands to write-back
 * plugins for each bill.
 */
package kd.bos.ext.fi.ai;

import java.io.Serializable;

/**
 * 回写单据用的凭证信息：凭证ID、凭证号及生成凭证的业务操作
 */
public class Voucher implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long; per-bill write-back unboxes it, so it must be present in that path.
     */
    private Long id;

    private String voucherNo;

    private String reoper;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }
}
