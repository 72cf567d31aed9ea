/*
 * Contract for per-bill write-back plugins, called once for each bill and voucher pair.
 */
package kd.bos.ext.fi.ai;

/**
 * 单据回写插件：逐张单据回写凭证
 */
public interface IDapWriteBack {

    void writeBack(VoucherOperation operation, long billID, long voucherID);
}
