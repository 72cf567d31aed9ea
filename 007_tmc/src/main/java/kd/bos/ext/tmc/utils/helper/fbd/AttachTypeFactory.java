/*
 * Builds the grouping of uploaded attachments under the attachment type setting that applies to
 * the parent bill, and keeps it in the form's page cache. A read first tries the cached Base64
 * form and falls back to building it in common mode, which also stores the result. A build starts
 * the list with an ungrouped item whose id is 0, adds one item per setting entry, then places
 * existing attachment rows according to the init mode before caching.
 */
package kd.bos.ext.tmc.utils.helper.fbd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.tmc.model.fbd.AttachTypeItem;
import kd.bos.ext.tmc.model.fbd.AttachTypePanelCache;
import kd.bos.ext.tmc.model.fbd.AttachTypeSetting;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件类型面板的附件分组缓存：按附件分类设置生成分组，并放在页面缓存中
 */
public class AttachTypeFactory {

    private static final String PAGE_CACHE_KEY = "attachTypePanelCache";

    private static final String SETTING_FIELDS = "id,number,billtype,enable,entryentity.id,entryentity.seq,entryentity.attachname,"
            + "entryentity.attachinfo,entryentity.ismustupload,entryentity.atsavecondition_tag,entryentity.atoperatenode";

    private AttachTypeFactory() {
    }

    /**
     * 页面缓存中的附件分组，没有时按已上传附件初始化
     */
    public static AttachTypePanelCache getAttachmentTypePanelCache(IFormView view) {
        String cacheStr = view.getPageCache().get(PAGE_CACHE_KEY);
        // An absent or empty cache entry triggers a full build, which writes itself back, so the
        // next call deserializes instead.
        if (EmptyUtil.isEmpty(cacheStr)) {
            return initAttachmentCache(view, "common");
        }
        return (AttachTypePanelCache) SerializationUtils.deSerializeFromBase64(cacheStr);
    }

    public static void putPageCache(IFormView view, AttachTypePanelCache cache) {
        view.getPageCache().put(PAGE_CACHE_KEY, SerializationUtils.serializeToBase64(cache));
    }

    /**
     * 适用于父界面单据的已启用附件分类设置，没有时为 null
     */
    public static DynamicObject getMatchAttachType(IFormView view) {
        IFormView parentView = view.getViewNoPlugin((String) view.getFormShowParameter().getCustomParam("parentPageId"));
        String billType = parentView.getModel().getDataEntityType().getName();
        // Filters on the parent form's entity name and an enable value of 1.
        return BusinessDataServiceHelper.loadSingle("fbd_attachtype_setting", SETTING_FIELDS,
                new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("enable", "=", "1")});
    }

    /**
     * 按附件分类设置生成分组，已上传附件（面板分录）放入分组：
     * common 放回原分类（分类已不存在的放入无分组），special 全部放入无分组，panel 不放（由调用方放入无分组）。
     * 无分组（id 为 0）排在首位，有分类设置且无附件时不保留（panel 除外）。
     */
    public static AttachTypePanelCache initAttachmentCache(IFormView view, String initType) {
        IDataModel model = view.getModel();
        DynamicObject panel = model.getDataEntity(true);
        AttachTypePanelCache cache = new AttachTypePanelCache();
        Object id = panel.getPkValue();
        // A new record's pk can be empty or 0, so a fresh long id is generated from the entity
        // alias in its place.
        cache.setId(EmptyUtil.isEmpty(id) || "0".equals(id.toString()) ? DB.genLongId(panel.getDataEntityType().getAlias()) : id);
        IFormView parentView = view.getViewNoPlugin((String) view.getFormShowParameter().getCustomParam("parentPageId"));
        // Without a parent view the bill number is null and no setting is looked up, so only the
        // ungrouped item is built.
        Object billNo = parentView == null ? null : parentView.getModel().getValue("billno");
        cache.setBillNo(billNo == null ? null : billNo.toString());

        DynamicObject settingDb = parentView == null ? null : getMatchAttachType(view);
        // Ungrouped bucket with id 0, added first so that it heads the list.
        AttachTypeItem blankItem = new AttachTypeItem();
        blankItem.setAttItemId(0L);
        List<AttachTypeItem> itemList = cache.getItemList();
        itemList.add(blankItem);
        // Maps a setting entry id to its item, so an attachment row can be routed back by its
        // attachtypeid.
        Map<Long, AttachTypeItem> items = new HashMap<>(16);
        if (settingDb != null) {
            AttachTypeSetting setting = new AttachTypeSetting();
            setting.setId(settingDb.getPkValue());
            cache.setSetting(setting);
            for (DynamicObject entry : settingDb.getDynamicObjectCollection("entryentity")) {
                AttachTypeItem item = new AttachTypeItem();
                item.setAttItemId(entry.getLong("id"));
                item.setSeq(entry.getLong("seq"));
                item.setAttachName(entry.getString("attachname"));
                item.setAttachInfo(entry.getString("attachinfo"));
                item.setMustUpload(entry.getBoolean("ismustupload"));
                item.setAtCondition(entry.getString("atsavecondition_tag"));
                item.setAtOperateNode(entry.getString("atoperatenode"));
                itemList.add(item);
                items.put(item.getAttItemId(), item);
            }
        }
        if (!"panel".equals(initType)) {
            for (DynamicObject entry : panel.getDynamicObjectCollection("entryentity")) {
                DynamicObject attach = entry.getDynamicObject("attach");
                if (attach == null) {
                    continue;
                }
                // For example, a row with attachtypeid 7 goes to item 7 when that item exists; in
                // special mode the map is not consulted, so item is null and the file lands in the
                // ungrouped bucket.
                AttachTypeItem item = "common".equals(initType) ? items.get(entry.getLong("attachtypeid")) : null;
                (item == null ? blankItem : item).addFileId(attach.getPkValue());
            }
        }
        // Example: with a setting of two entries and both uploaded files matched to them, the list
        // ends up as just those two items; if one file's type is unknown, the ungrouped item stays
        // first and holds that file.
        if (settingDb != null && !"panel".equals(initType) && blankItem.getFileIdList().isEmpty()) {
            itemList.remove(blankItem);
        }
        // Cached before returning so that getAttachmentTypePanelCache finds it next time; the
        // whole cache is serialized to Base64 again.
        putPageCache(view, cache);
        return cache;
    }
}
