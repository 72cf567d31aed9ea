// Stand-in for the Kingdee platform's AttachmentFieldModel: the files of an attachment field, kept as
// bd_attachment objects (uid, name, url, size, type, description) in the store.
package kd.bos.mvc.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentFieldModel {

    private static final String ATTACHMENT = "bd_attachment";

    private static final String[] FIELDS = {"uid", "name", "url", "size", "type", "description"};

    /** Saves the files given as maps as new attachments of the page's data; the saved objects. */
    public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            for (String field : FIELDS) {
                obj.set(field, attachment.get(field));
            }
            saved.add(obj);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved;
    }

    public void rename(String uid, String name) {
        update(uid, "name", name);
    }

    public void mark(String uid, LocaleString description) {
        update(uid, "description", description == null ? null : description.toString());
    }

    /** Deletes the attachment of the uid given (attaches: "uid"). */
    public void deleteAttachments(String entityId, String tableName, Map<String, Object> attaches) {
        DeleteServiceHelper.delete(ATTACHMENT, new QFilter[]{new QFilter("uid", "=", attaches.get("uid"))});
    }

    private static void update(String uid, String field, Object value) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(ATTACHMENT, String.join(",", FIELDS), new QFilter[]{new QFilter("uid", "=", uid)});
        for (DynamicObject obj : objs) {
            obj.set(field, value);
        }
        SaveServiceHelper.save(objs);
    }
}
