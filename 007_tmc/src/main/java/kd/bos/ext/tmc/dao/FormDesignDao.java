/*
 * Looks up display names for a form and for an operation of an entity, falling back to the given
 * identifier when no name is found.
 */
package kd.bos.ext.tmc.dao;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单设计信息：表单名称、操作名称
 */
public class FormDesignDao {

    /**
     * Private constructor: the class offers only static lookups.
     */
    private FormDesignDao() {
    }

    /**
     * 表单名称（表单元数据 bos_formmeta），未找到时返回表单标识
     */
    public static String getDesignFormName(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "number,name", new QFilter("number", "=", formId).toArray());
        // A missing record or a null name returns formId itself, so the unknown id "abc" returns
        // "abc".
        return form == null || form.getString("name") == null ? formId : form.getString("name");
    }

    /**
     * 实体操作名称；生成凭证操作未在实体上定义时为“生成凭证”，其余未找到时返回操作标识
     */
    public static String getOperationName(String entityNumber, String operationKey) {
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
        // A null operation list is treated as empty. The first operation whose key, as a string,
        // equals operationKey and whose name is non-null wins.
        for (Map<String, Object> op : ops == null ? Collections.<Map<String, Object>>emptyList() : ops) {
            if (Objects.equals(operationKey, String.valueOf(op.get("key"))) && op.get("name") != null) {
                return String.valueOf(op.get("name"));
            }
        }
        // Reached only when no entity operation matched; returns the localized resource text.
        if ("generatevoucher".equals(operationKey)) {
            return ResManager.loadKDString("生成凭证", "FormDesignDao_0", "bos-ext-tmc");
        }
        return operationKey;
    }
}
