/*
 * Singleton holding a process-wide counter for attachment uids, plus helpers that copy an
 * attachment's display fields into a map and test a bill against a serialized condition.
 */
package kd.bos.ext.tmc.utils.helper.fbd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;

/**
 * 附件类型面板工具：附件 uid、预览信息、上传条件
 */
public class AttachTypeHelper {

    private static final AttachTypeHelper INSTANCE = new AttachTypeHelper();

    private final AtomicLong uidIndex = new AtomicLong();

    private AttachTypeHelper() {
    }

    public static AttachTypeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 新附件的 uid
     */
    public String getUid() {
        // Millisecond time plus an atomically incremented counter, so two uids made in the same
        // millisecond still differ within this JVM.
        return "rc-upload-" + System.currentTimeMillis() + "-" + uidIndex.incrementAndGet();
    }

    /**
     * 附件（bd_attachment）的预览信息
     */
    public Map<String, Object> getFileInfo(DynamicObject attachBase) {
        Map<String, Object> fileInfo = new HashMap<>(8);
        fileInfo.put("uid", attachBase.getString("uid"));
        fileInfo.put("name", attachBase.getString("name"));
        fileInfo.put("url", attachBase.getString("url"));
        // Size is copied as its raw value, not as text.
        fileInfo.put("size", attachBase.get("size"));
        fileInfo.put("type", attachBase.getString("type"));
        return fileInfo;
    }

    /**
     * 单据是否满足上传条件，没有条件时满足
     */
    public boolean isFilterBill(String condition, DynamicObject bill) {
        if (StringUtils.isBlank(condition)) {
            return true;
        }
        CRCondition crCondition = SerializationUtils.fromJsonString(condition, CRCondition.class);
        // Boolean.TRUE.equals treats a null match result as not matching.
        return Boolean.TRUE.equals(new ConditionFactory().isMatchCondition(crCondition, bill));
    }
}
