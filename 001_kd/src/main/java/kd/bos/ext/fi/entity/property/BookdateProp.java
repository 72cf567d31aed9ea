/*
 * Marker subclass of DynamicProperty that adds no behavior, only a type to find fields by.
 */
package kd.bos.ext.fi.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 记账日期字段属性：单据上按此类型找到记账日期字段（转入下月、取消转入下月）
 */
public class BookdateProp extends DynamicProperty {

    public BookdateProp(String name) {
        super(name);
    }
}
