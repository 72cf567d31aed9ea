// Stand-in for the Kingdee platform's AttachmentEdit: an attachment field; its files are kept by its
// AttachmentFieldModel.
package kd.bos.form.field;

import kd.bos.mvc.attachment.AttachmentFieldModel;

public class AttachmentEdit extends FieldEdit {

    private final AttachmentFieldModel attachmentModel = new AttachmentFieldModel();

    private String tableName;

    public AttachmentEdit(String key) {
        super(key);
    }

    public AttachmentFieldModel getAttachmentModel() {
        return attachmentModel;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * This stub opens no upload view, unlike the platform.
     */
    public void openEntryUploadView(int rowIndex, boolean multiple) {
    }
}
