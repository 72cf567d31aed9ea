/*
 * Describes one attachment type for a bill: its name, description, whether upload is required, the
 * condition and operation node it applies to, its order, tags and the ids of files already
 * uploaded for it. Apart from addFileId, the members only store and return values.
 */
package kd.bos.ext.tmc.model.fbd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个附件类型项
 */
public class AttachTypeItem implements Serializable {

    private static final long serialVersionUID = -64743802560081132L;
    private Long attItemId;
    /* 附件名称 */
    private String attachName;
    /* 附件描述 */
    private String attachInfo;
    /* 是否必须上传 */
    private Boolean mustUpload;
    /* 上传条件 */
    private String atCondition;
    /* 操作节点 */
    private String atOperateNode;

    /**
     * Primitive, so it is 0 when never set.
     */
    private long seq;

    /* 附件类型标签, {合同、员工、客户、项目...} */
    private List<Object> attachTag;

    /* 已上传附件信息 */
    private List<Object> fileIdList = new ArrayList<>(0);

    public Long getAttItemId() {
        return attItemId;
    }

    public void setAttItemId(Long attItemId) {
        this.attItemId = attItemId;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachInfo() {
        return attachInfo;
    }

    public void setAttachInfo(String attachInfo) {
        this.attachInfo = attachInfo;
    }

    /**
     * A Boolean wrapper, so it can be null when the requirement was never given, as well as true
     * or false.
     */
    public Boolean getMustUpload() {
        return mustUpload;
    }

    public void setMustUpload(Boolean mustUpload) {
        this.mustUpload = mustUpload;
    }

    public String getAtCondition() {
        return atCondition;
    }

    public void setAtCondition(String atCondition) {
        this.atCondition = atCondition;
    }

    public String getAtOperateNode() {
        return atOperateNode;
    }

    public void setAtOperateNode(String atOperateNode) {
        this.atOperateNode = atOperateNode;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public List<Object> getAttachTag() {
        return attachTag;
    }

    public void setAttachTag(List<Object> attachTag) {
        this.attachTag = attachTag;
    }

    /**
     * Returns the held list itself, so a caller's changes to it alter this item.
     */
    public List<Object> getFileIdList() {
        return fileIdList;
    }

    public void setFileIdList(List<Object> fileIdList) {
        this.fileIdList = fileIdList;
    }

    public void addFileId(Object id) {
        // setFileIdList can leave the field null, so the list is recreated here and adding always
        // succeeds.
        if (null == this.fileIdList) {
            this.fileIdList = new ArrayList<>(10);
        }
        this.fileIdList.add(id);
    }
}
