/*
 * Hands out one CaModelField per bill type, creating it on the first request and returning that
 * same instance afterwards.
 */
package kd.bos.ext.scmc.chargeagainst.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 模块字段统一管理：按单据标识缓存其冲销字段
 */
public class CaModelFieldCaChe {

    private final Map<String, CaModelField> caModelFields = new HashMap<>(16);

    public CaModelField getCaModelField(String billType) {
        return caModelFields.computeIfAbsent(billType, k -> new CaModelField());
    }
}
