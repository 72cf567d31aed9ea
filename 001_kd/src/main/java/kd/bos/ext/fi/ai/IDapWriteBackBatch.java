package kd.bos.ext.fi.ai;

import java.util.Map;

/**
 * 单据回写插件：按单据类型批量回写凭证
 */
public interface IDapWriteBackBatch {

    /**
     * 回写
     *
     * @param operation 业务操作
     * @param billEntityNumber 单据类型
     * @param billToVch 单据ID -> 凭证
     */
    void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);

    /**
     * 回写前校验
     *
     * @return 单据ID -> 不允许的原因
     */
    Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);
}
