/*
 * Receives write-back requests as plain strings. It builds the named plugin by reflection, parses
 * the JSON voucher strings into Voucher objects and hands them to the plugin. A plugin
 * implementing IDapWriteBackBatch gets the whole map in one call; one implementing only
 * IDapWriteBack gets one call per bill. Every call creates a fresh plugin instance, so plugins
 * keep no state between requests.
 */
package kd.bos.ext.fi.ai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 单据回写服务（ServiceFactory 中的 DapWriteBackService）：在单据所属应用中实例化单据配置的回写插件，按业务操作回写凭证信息
 */
public class DapWriteBackServiceImpl {

    /**
     * 回写
     *
     * @param plugin 回写插件类名
     * @param operation 业务操作值
     * @param billEntityNumber 单据类型
     * @param billToVch 单据ID -> 凭证（JSON）
     */
    public void writeBack(String plugin, String operation, String billEntityNumber, Map<Long, String> billToVch) {
        // Reflection needs an accessible no-argument constructor; a missing class or constructor
        // surfaces as IllegalArgumentException from newPlugin.
        Object instance = newPlugin(plugin);
        // An unknown operation string yields null, which is passed on to the plugin unchanged.
        VoucherOperation voucherOperation = VoucherOperation.getOperation(operation);
        Map<Long, Voucher> vouchers = toVouchers(billToVch);
        // The batch interface is tested first, so a plugin implementing both interfaces gets only
        // the batch call, and a plugin implementing neither gets no call at all.
        if (instance instanceof IDapWriteBackBatch) {
            ((IDapWriteBackBatch) instance).writeBack(voucherOperation, billEntityNumber, vouchers);
        } else if (instance instanceof IDapWriteBack) {
            // getId() is unboxed to long here, so a voucher whose JSON has no id throws
            // NullPointerException in this loop.
            for (Map.Entry<Long, Voucher> entry : vouchers.entrySet()) {
                ((IDapWriteBack) instance).writeBack(voucherOperation, entry.getKey(), entry.getValue().getId());
            }
        }
    }

    /**
     * 回写前校验，插件不支持校验时返回空结果
     */
    public Map<Long, String> validate(String plugin, String operation, String billEntityNumber,
            Map<Long, String> billToVch) {
        Object instance = newPlugin(plugin);
        // Only batch plugins can validate; every other plugin gets the empty result below.
        if (instance instanceof IDapWriteBackBatch) {
            return ((IDapWriteBackBatch) instance).validate(VoucherOperation.getOperation(operation), billEntityNumber,
                    toVouchers(billToVch));
        }
        return new HashMap<>(0);
    }

    private static Object newPlugin(String plugin) {
        try {
            return Class.forName(plugin).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // The exception message is the plugin class name, with the reflective failure as its
            // cause.
            throw new IllegalArgumentException(plugin, e);
        }
    }

    private static Map<Long, Voucher> toVouchers(Map<Long, String> billToVch) {
        // billToVch must not be null; its size presizes the new map.
        Map<Long, Voucher> vouchers = new HashMap<>(billToVch.size());
        for (Map.Entry<Long, String> entry : billToVch.entrySet()) {
            // Rebuilding the key from its string form gives a Long whatever numeric type the key
            // object actually holds at runtime.
            vouchers.put(Long.valueOf(String.valueOf(entry.getKey())),
                    SerializationUtils.fromJsonString(entry.getValue(), Voucher.class));
        }
        return vouchers;
    }
}
