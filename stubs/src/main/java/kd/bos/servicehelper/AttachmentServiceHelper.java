// Stand-in for the Kingdee platform's AttachmentServiceHelper: the files in a bill's attachment panel, kept as
// bos_attachment objects (billtype, interid, attachmentpanel, uid, name, url, previewurl, size, type, createdate).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    private static final String[] FIELDS = {"uid", "name", "url", "previewurl", "size", "type", "createdate", "description"};

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("billtype", "=", formId).and("interid", "=", String.valueOf(pkId))
                .and("attachmentpanel", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load("bos_attachment", String.join(",", FIELDS), filter.toArray())) {
            Map<String, Object> attachment = new HashMap<>();
            for (String field : FIELDS) {
                attachment.put(field, obj.get(field));
            }
            attachments.add(attachment);
        }
        return attachments;
    }
}
