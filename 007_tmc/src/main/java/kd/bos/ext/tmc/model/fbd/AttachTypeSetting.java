/*
 * Serializable holder for the primary key of a matched attachment type setting; the id is kept as
 * a plain Object.
 */
package kd.bos.ext.tmc.model.fbd;

import java.io.Serializable;

/**
 * 匹配到的附件分类设置（fbd_attachtype_setting）
 */
public class AttachTypeSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }
}
