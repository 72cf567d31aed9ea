/*
 * Runs the attachment-category panel that opens as a child page of a business bill. It loads the
 * stored panel record for the parent bill, or creates a new one, and shows one entry-grid row per
 * uploaded file, grouped by attachment category. A page-cached category list, the
 * AttachTypePanelCache reached through AttachTypeFactory, is kept in step with the grid. The calls
 * run in a fixed order: createNewData loads the stored panel, afterCreateNewData fills the rows,
 * and afterBindData allows editing only while the parent bill is in the SAVE status. Row
 * operations go through beforeDoOperation and afterDoOperation, and their dialogs return through
 * confirmCallBack or closedCallBack, where delete and retype change the cache and rebuild the rows
 * from it with processAttachTypeEntryFromCache. Save and refresh compare the cached categories
 * with the currently matching configuration, then rebuild the rows or cancel the operation when
 * they differ.
 */
package kd.bos.ext.tmc.plugin.fbd;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.tmc.model.fbd.AttachTypeItem;
import kd.bos.ext.tmc.model.fbd.AttachTypePanelCache;
import kd.bos.ext.tmc.prop.fbd.AttachTypePanelProp;
import kd.bos.ext.tmc.utils.commitToBe.enums.BillStatusEnum;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.fbd.AttachTypeFactory;
import kd.bos.ext.tmc.utils.helper.fbd.AttachTypeHelper;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.attachment.AttachmentFieldModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * 业务单据附件类型面板-编辑插件
 */
public class AttachTypePanelEdit extends AbstractFormPlugin {

    /**
     * Used only by downloadAllAttachments, to log a failure while building or closing the zip
     * archive.
     */
    private static final Log LOGGER = LogFactory.getLog(AttachTypePanelEdit.class);

    /**
     * 是否从附件面板进行初始化
     */
    private boolean initFromAttachmentPanel = false;

    @Override
    public void initialize() {
        super.initialize();
        // Registers the grid's package-data listener once, at initialisation, so every rendered
        // cell of entryentity passes through the visibility and lock rules in
        // addEntryGridListener.
        addEntryGridListener();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 初始化数据附件类型面板
     *
     * @param e
     */
    public void createNewData(BizDataEventArgs e) {
        // Runs before afterCreateNewData. When a panel is already stored for the parent bill, it
        // replaces the blank data entity, which later makes initFormPageData take its
        // from-database branch.
        initDataFromDb(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after createNewData has chosen between the stored panel and a fresh one, so
        // initFormPageData can rely on both the entity's from-database state and the
        // initFromAttachmentPanel flag.
        initFormPageData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //1.主界面附件不显示
        getView().setVisible(false, "attach_type_panel");
        getView().setVisible(true, "attach_type_list");
        //2.主界面缓存子页面id
        getParentViewNoPlugin().getPageCache().put("childPageId", getView().getPageId());
        // The parent bill's model is the source of the status read below. It is also read by the
        // grid listener when it renders rows.
        IDataModel parentModel = getParentViewNoPlugin().getModel();
        //3.根据单据状态，页面是否允许编辑
        String status = (String) parentModel.getValue("billstatus");
        // The grid and the refresh operation are enabled only while the parent's billstatus equals
        // the SAVE status value. Any other status, including an empty one, disables them and hides
        // the refresh button.
        getView().setEnable(StringUtils.equals(status, BillStatusEnum.SAVE.getValue()), "entryentity", "refreshattachtype");
        getView().setVisible(StringUtils.equals(status, BillStatusEnum.SAVE.getValue()), "btn_refreshattachtype");
    }

    /**
     * beforeDoOperation
     * 1.保存操作设置skipValidate参数，审批流场景跳过分组校验
     * 2.保存和刷新附件分组时，校验附件分类是否有变化
     * 3.删除附件前确认并缓存必要数据
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the operations save, refreshattachtype and deleteattach are handled here. The
        // post-operation row actions are in afterDoOperation.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        switch (opKey) {
            case "save":
                // 来自审批流场景跳过下面分组校验
                boolean fromAuditFlow = this.isFromAuditFlow();
                // For save, skipValidate is always written: 1 in the audit-flow scene and 0
                // otherwise. validateAttachTypeChange may later raise it to 1 in the same request.
                // In the audit-flow scene the category comparison is skipped entirely.
                operate.getOption().setVariableValue("skipValidate", fromAuditFlow ? "1" : "0");
                if (fromAuditFlow) {
                    return;
                }
                // Outside audit flow, compares the cached categories with the current
                // configuration. This may rebuild the rows, set skipValidate to 1 or cancel the
                // operation.
                this.validateAttachTypeChange(args);
                break;
            case "refreshattachtype":
                // Refresh runs the same comparison. Whether it counts as a save there depends on
                // the operateType option variable, not on this opKey.
                this.validateAttachTypeChange(args);
                break;
            case "deleteattach":
                // The confirm dialog is asynchronous. The actual deletion happens in
                // confirmCallBack under callback id deleteattach, which reads the values cached
                // below, so they must be stored during this same request.
                getView().showConfirm(ResManager.loadKDString("文件删除后将无法恢复，确定删除该文件？", "AttachTypePanelEdit_1", "bos-ext-tmc"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("deleteattach", this));
                // Stores the focused row's category id, file primary key, file uid and row index
                // as strings. confirmCallBack parses them back with Long.parseLong and
                // Integer.parseInt.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
                DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");
                IPageCache pageCache = this.getPageCache();
                pageCache.put("attachtypeid", String.valueOf(entryRowEntity.getLong("attachtypeid")));
                pageCache.put("opFileId", String.valueOf(attachBase.getPkValue()));
                pageCache.put("uid", String.valueOf(attachBase.getString("uid")));
                pageCache.put("rowIndex", rowIndex + "");
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Read before the switch, but only attachupload uses it, to open the upload view for that
        // row.
        final int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (opKey) {
            case "rename":
            case "retype":
                // rename and retype share one dialog builder. It picks the form by opKey and uses
                // opKey as the close-callback action id, so the result returns to the matching
                // case in closedCallBack.
                this.showAttachForm(opKey);
                break;
            case "preview":
                this.previewFile();
                break;
            case "download":
                this.downloadFile();
                break;
            case "downloadall":
                this.downloadAllAttachments();
                break;
            case "attachupload":
                AttachmentEdit attachmentEdit = this.getControl("attachment");
                // Opens the attachment field's upload view for the current row. Changes to the
                // attachment property are handled in propertyChanged, which rebuilds that
                // category's rows.
                attachmentEdit.openEntryUploadView(rowIndex, false);
                break;
            default:
                break;
        }
    }

    /**
     * 删除附件确认回调
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult res = evt.getResult();
        IFormView view = this.getView();
        switch (callBackId) {
            case "deleteattach":
                // Only a Yes result deletes. On cancel the cached keys remain in the page cache
                // until the next deleteattach overwrites them.
                if (MessageBoxResult.Yes.equals(res)) {
                    IPageCache pageCache = this.getPageCache();
                    // parseLong throws if the keys are missing, so this depends on
                    // beforeDoOperation having cached them for the same delete.
                    Long typeId = Long.parseLong(pageCache.get("attachtypeid"));
                    Long opFileId = Long.parseLong(pageCache.get("opFileId"));
                    String uid = pageCache.get("uid");
                    // The keys are removed right after being read, so a repeated callback without
                    // a new delete request cannot reuse them.
                    pageCache.remove("attachtypeid");
                    pageCache.remove("opFileId");
                    pageCache.remove("uid");
                    //调用删除附件功能
                    Map<String, Object> attaches = new HashMap<>(1);
                    attaches.put("uid", uid);
                    AttachmentEdit attachmentEdit = this.getControl("attachment");
                    AttachmentFieldModel attachmentModel = (AttachmentFieldModel) attachmentEdit.getAttachmentModel();
                    // Deletes through the attachment field model. The model is keyed by this
                    // panel's entity name and the field's table name, and the file is identified
                    // only by its uid.
                    attachmentModel.deleteAttachments(this.getModel().getDataEntity().getDataEntityType().getName(),
                            attachmentEdit.getTableName(),
                            attaches);
                    //从分组缓存中移除该附件
                    AttachTypePanelCache cache = AttachTypeFactory.getAttachmentTypePanelCache(view);
                    // Removes the file id from the first cached category whose id equals the
                    // cached type id. remove(Object) matches by equals, so the stored element must
                    // be a Long of the same value.
                    for (AttachTypeItem item : cache.getItemList()) {
                        if (Objects.equals(item.getAttItemId(), typeId)) {
                            item.getFileIdList().remove(opFileId);
                            break;
                        }
                    }
                    //删除对应的附件面板行
                    this.getModel().deleteEntryRow("entryentity", Integer.parseInt(pageCache.get("rowIndex")));
                    // The row is deleted using the index cached when the delete was requested,
                    // before the cache is turned back into rows.
                    pageCache.remove("rowIndex");
                    //移除没有附件的无分组分类
                    cache.getItemList().removeIf(next -> next.getAttItemId() == 0 && EmptyUtil.isEmpty(next.getFileIdList()));
                    // Category id 0 is the uncategorised group. It is dropped from the cache once
                    // it has no files, so no empty uncategorised row is regenerated. Configured
                    // categories stay even when empty.
                    AttachTypeFactory.putPageCache(view, cache);
                    //根据缓存重新生成分录
                    this.processAttachTypeEntryFromCache(cache, "special");
                }
                // The rows are rebuilt in special mode. There only the first file of each category
                // inserts a new row, and that row's attachment field receives the category's whole
                // id list.
                break;
            default:
                break;
        }
    }


    /**
     * 弹框回调事件
     *
     * @param evt 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object returnDataObject = evt.getReturnData();
        // The attachment model is fetched for every action id but used only by rename.
        AttachmentEdit attachmentEdit = this.getControl("attachment");
        AttachmentFieldModel attachmentModel = (AttachmentFieldModel) attachmentEdit.getAttachmentModel();
        switch (actionId) {
            case "rename":
                // With no return data the dialog closed without a result, and nothing changes.
                if (null != returnDataObject) {
                    Map<String, Object> customParams = (Map<String, Object>) returnDataObject;
                    String fileName = (String) customParams.get("inputtext");
                    String suffix = (String) customParams.get("fileSuffix");
                    // rowIndex comes back as the Integer that showAttachForm put into the custom
                    // params, which makes the cast valid.
                    int rowIndex = (Integer) customParams.get("rowIndex");
                    // The new name is the edited base name plus the suffix split off in
                    // showAttachForm. For example, base name report with suffix .pdf is saved as
                    // report.pdf.
                    attachmentModel.rename((String) customParams.get("uid"), fileName + suffix);
                    DynamicObject currentRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
                    DynamicObject attachBase = currentRowEntity.getDynamicObject("attach");
                    //刷新附件名称文本
                    currentRowEntity.set("attachnametext", attachBase.getString("name") + "(" + attachBase.get("size") + "b)");
                    // The display text is rebuilt as name(sizeb) from the row's attach object, for
                    // example report.pdf(2048b), and only this row is refreshed on the client.
                    view.updateView("entryentity", rowIndex);
                    break;
                }
                break;
            case "retype":
                if (null != returnDataObject) {
                    Map<String, Object> customParams = (Map<String, Object>) returnDataObject;
                    // Ids arrive as objects and are converted through toString, so either Long or
                    // String values parse. The retype combo offered category ids as strings.
                    Long newTypeId = Long.parseLong(customParams.get("newTypeId").toString());
                    Long oldTypeId = Long.parseLong(customParams.get("oldTypeId").toString());
                    Long fileId = Long.parseLong(customParams.get("opFileId").toString());
                    AttachTypePanelCache cache = AttachTypeFactory.getAttachmentTypePanelCache(view);
                    // Moves the file in one pass: it is removed from the old category's list and
                    // added to the new one. If the old and new ids are equal, the file is only
                    // removed. If the new id is missing from the cache, the file leaves every
                    // list.
                    for (AttachTypeItem item : cache.getItemList()) {
                        if (Objects.equals(item.getAttItemId(), oldTypeId)) {
                            item.getFileIdList().remove(fileId);
                        } else {
                            if (Objects.equals(item.getAttItemId(), newTypeId)) {
                                item.getFileIdList().add(fileId);
                            }
                        }
                    }
                    // As in delete, an uncategorised group left without files is dropped before
                    // the cache is saved and the rows are regenerated in special mode.
                    cache.getItemList().removeIf(next -> next.getAttItemId() == 0 && EmptyUtil.isEmpty(next.getFileIdList()));
                    AttachTypeFactory.putPageCache(view, cache);
                    //根据缓存重新生成分录
                    this.processAttachTypeEntryFromCache(cache, "special");
                    break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * 上传附件、修改备注后的数据刷新
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is used, so rowIndex is the row whose attachment or
        // remark was edited.
        ChangeData changeData = e.getChangeSet()[0];
        Object newVal = changeData.getNewValue();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity(true);
        final int rowIndex = changeData.getRowIndex();
        switch (key) {
            case "attachment":
                // newVal is the row's attachment collection after the change. Each element wraps
                // the attachment record under fbasedataid.
                MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) newVal;
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
                DynamicObjectType entryObjectType = entries.getDynamicObjectType();
                AttachTypePanelCache cache = AttachTypeFactory.getAttachmentTypePanelCache(view);
                List<Object> fileIdList = new ArrayList<>(10);
                //删除空白的分录数据
                DynamicObject currentEntry = entries.get(rowIndex);
                long currentAttachTypeId = currentEntry.getLong("attachtypeid");
                // Removes every row of the edited category whose category name is empty. These are
                // the extra rows earlier files of this category occupied, and they are recreated
                // below. The named head row survives.
                entries.removeIf(entry1 -> currentAttachTypeId == entry1.getLong("attachtypeid") && EmptyUtil.isEmpty(entry1.getString("attachtypename")));
                //无分组的情况要让第一行添加的值在第一行
                if (currentAttachTypeId == 0L) {
                    // For category 0 the head row's name can be empty, so the removal above may
                    // take it out too. It is put back at index 0, which keeps uncategorised files
                    // at the top. The grid listener relies on this when it allows upload on row 0.
                    entries.add(0, currentEntry);
                }
                //插入行位置
                int currentRow = rowIndex;
                //上传附件分录数据
                if (EmptyUtil.isNoEmpty(mulBasedataDynamicObjectCollection)) {
                    // The first file reuses the edited row, and each further file inserts a fresh
                    // row directly below it. For example, three files uploaded on row 2 fill rows
                    // 2, 3 and 4.
                    for (DynamicObject attach : mulBasedataDynamicObjectCollection) {
                        DynamicObject attachBase = attach.getDynamicObject("fbasedataid");
                        if (currentRow != rowIndex) {
                            DynamicObject newEntry = new DynamicObject(entryObjectType);
                            entries.add(currentRow, newEntry);
                            // New rows get the edited row's category id, and below they copy its
                            // must-upload flags from rowIndex, so all rows of one category carry
                            // the same settings.
                            model.setValue("attachtypeid", currentAttachTypeId, currentRow);
                        }
                        // attach takes the attachment's primary key, and isupload marks the row as
                        // holding a file, which the grid listener uses to show the row actions.
                        model.setValue("attach", attachBase.getPkValue(), currentRow);
                        model.setValue("isupload", true, currentRow);
                        // entryattachtypesetting is true only when the cache holds a category
                        // setting. The grid listener hides retype on rows where it is false.
                        model.setValue("entryattachtypesetting", cache.getSetting() != null, currentRow);
                        model.setValue("mustupload", model.getValue("mustupload", rowIndex), currentRow);
                        model.setValue("mustuploadatconfig", model.getValue("mustuploadatconfig", rowIndex), currentRow);
                        currentRow++;
                        // Collects every uploaded id, so the cache can be overwritten with exactly
                        // the files now on the row.
                        fileIdList.add(attachBase.getPkValue());
                    }
                } else {
                    //没有上传任何附件，清空当前行附件信息
                    model.setValue("attach", null, rowIndex);
                    // With an empty collection the row keeps its category but loses its file,
                    // display text and remark, and isupload becomes false.
                    model.setValue("isupload", false, rowIndex);
                    model.setValue("attachnametext", null, rowIndex);
                    model.setValue("mark", null, rowIndex);
                }
                //设置附件名称文本和备注
                for (DynamicObject entry : entries) {
                    // Refreshes the display text as name(sizeb) and the remark from each row's
                    // file, for every row and not only the new ones. Every row is also marked with
                    // entrykey 1, as the other builders do.
                    DynamicObject attachBase = entry.getDynamicObject("attach");
                    if (EmptyUtil.isNoEmpty(attachBase)) {
                        entry.set("attachnametext", attachBase.getString("name") + "(" + attachBase.get("size") + "b)");
                        entry.set("mark", attachBase.getString("description"));
                    }
                    //设置分录标记
                    entry.set("entrykey", "1");
                }

                List<AttachTypeItem> itemList = cache.getItemList();
                // Replaces the cached file list of the edited category with exactly the ids now
                // uploaded. An empty upload leaves that category with an empty list.
                itemList.forEach(item -> {
                    if (item.getAttItemId() == currentEntry.getLong("attachtypeid")) {
                        item.setFileIdList(fileIdList);
                    }
                });
                // The cache is written back before the grid refresh, so later operations read the
                // new file lists.
                AttachTypeFactory.putPageCache(view, cache);
                view.updateView("entryentity");
                break;
            case "mark":
                AttachmentEdit attachmentEdit = this.getControl("attachment");
                AttachmentFieldModel attachmentModel = (AttachmentFieldModel) attachmentEdit.getAttachmentModel();
                // The remark editor is locked by the grid listener on rows without a file, so the
                // edited row is expected to hold an attachment.
                DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
                DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");
                //更新附件备注
                attachmentModel.mark(attachBase.getString("uid"), new LocaleString((String) newVal));
                // The new remark is first written to the attachment record, found by its uid and
                // wrapped as a LocaleString; then the row is refreshed.
                view.updateView("entryentity", rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 分录事件响应
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        IFormView view = this.getView();
        switch (key) {

            default:
                break;
        }
    }

    /**
     * 从数据库初始化附件面板数据
     *
     * @param e
     */
    private void initDataFromDb(BizDataEventArgs e) {
        //根据parentPageId找到父界面model，拿到id字段,根据id查找对应数据
        IDataModel model = this.getParentViewNoPlugin().getModel();
        // Looks up the stored panel by the parent bill's id and entity name. A panel saved for the
        // same id under a different bill type does not match.
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("releasebillid", "=", model.getValue("id")));
        filters.add(new QFilter("releasebilltype", "=", model.getDataEntity().getDataEntityType().getName()));
        DynamicObject attachTypePanel = BusinessDataServiceHelper.loadSingle("fbd_attachtype_panel", filters.toArray(new QFilter[0]));
        if (EmptyUtil.isNoEmpty(attachTypePanel)) {
            // When a panel is found, it becomes this page's data and the fallback flag stays
            // false. When none is found, the flag tells initFormPageData to try copying files from
            // the bill's own attachment panel first.
            e.setDataEntity(attachTypePanel);
            this.initFromAttachmentPanel = false;
        }else{
            this.initFromAttachmentPanel = true;
        }
    }

    /**
     * 分录事件监听
     */
    private void addEntryGridListener() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Called for each cell while the grid packages row data for the client. It only changes
        // visibility and locking of operation items and the remark editor on that row; it never
        // writes to the model.
        entryGrid.addPackageDataListener(pkEvent -> {
            DynamicObject data = (DynamicObject) pkEvent.getRowData();
            Object source = pkEvent.getSource();
            if (source instanceof OperationColumn) {
                String key = ((OperationColumn) source).getKey();
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                switch (key) {
                    case "showattachiconcolumn":
                        for (OperationColItem operationColItem : operationColItems) {
                            // The attachment icon column is hidden and locked on rows that hold no
                            // uploaded file.
                            if (!data.getBoolean("isupload")) {
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                        break;
                    case "operationcolumnap":
                        for (OperationColItem operationColItem : operationColItems) {
                            // Within the row-operation column, the rules below apply only to
                            // operation keys listed in ENTRY_OP_COLUMN_KEY; other items keep their
                            // defaults.
                            String opKey = operationColItem.getOperationKey();
                            //行操作的显隐处理
                            if (AttachTypePanelProp.ENTRY_OP_COLUMN_KEY.contains(opKey)) {
                                //从单据获取单据状态
                                IDataModel parentModel = this.getParentViewNoPlugin().getModel();
                                String status = (String) parentModel.getValue("billstatus");
                                //非保存状态只显示指定的行操作
                                if (!AttachTypePanelProp.ENTRY_OP_COLUMN_NOT_SAVE_SHOW_KEY.contains(opKey) && !StringUtils.equals(status, BillStatusEnum.SAVE.getValue())){
                                    operationColItem.setVisible(false);
                                    operationColItem.setLocked(true);
                                }
                                //没上传文件，隐藏行操作
                                if (!data.getBoolean("isupload")) {
                                    // Any listed operation is hidden on a row without a file,
                                    // whatever the bill status.
                                    operationColItem.setVisible(false);
                                    operationColItem.setLocked(true);
                                }
                                //预览操作，需要判断文件是否能预览
                                if ("preview".equals(opKey)) {
                                    DynamicObject attachBase = data.getDynamicObject("attach");
                                    // Preview additionally needs the file's type to be in
                                    // SUPPORT_PREVIEW_TYPE. A missing attach object hides it as
                                    // well.
                                    if (EmptyUtil.isEmpty(attachBase) || !AttachTypePanelProp.SUPPORT_PREVIEW_TYPE.contains(attachBase.getString("type"))) {
                                        operationColItem.setVisible(false);
                                        operationColItem.setLocked(true);
                                    }
                                }
                                if ("retype".equals(opKey)) {
                                    // Retype is only hidden, not locked, when the row was built
                                    // without a category setting.
                                    if (!data.getBoolean("entryattachtypesetting")) {
                                        operationColItem.setVisible(false);
                                    }
                                }
                            }
                        }
                        break;
                    //附件类型名称为空且不是首行时，隐藏上传操作
                    case "uploadoperationcolumn":
                        for (OperationColItem operationColItem : operationColItems) {
                            String opKey = operationColItem.getOperationKey();
                            if ("attachupload".equalsIgnoreCase(opKey)) {
                                //从单据获取单据状态
                                IDataModel parentModel = this.getParentViewNoPlugin().getModel();
                                String status = (String) parentModel.getValue("billstatus");
                                // Outside the SAVE status the upload item stays visible but is
                                // locked.
                                if (!StringUtils.equals(status, BillStatusEnum.SAVE.getValue())){
                                    //非暂存，不能上传
                                    operationColItem.setLocked(true);
                                }
                                // Upload shows on category head rows, which carry a name, and on
                                // the grid's first row, where uncategorised files are placed even
                                // though that row's name may be empty.
                                if (EmptyUtil.isEmpty(data.getString("attachtypename")) && pkEvent.getRowIndex() != 0) {
                                    operationColItem.setVisible(false);
                                    operationColItem.setLocked(true);
                                }
                            }
                        }
                        break;
                    case "mustuploadopcolumn":
                        for (OperationColItem operationColItem : operationColItems) {
                            boolean mustUpload = data.getBoolean("mustupload");
                            //必录+有附件名称，才显示必录
                            if (!mustUpload || EmptyUtil.isEmpty(data.getString("attachtypename"))) {
                                // The must-upload marker appears only when mustupload is true and
                                // the row has a category name, so continuation rows of a category
                                // never show it.
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                        break;
                    default:
                        break;
                }

            } else if (source instanceof TextEdit) {
                String key = ((TextEdit) source).getKey();
                switch (key) {
                    // The remark editor is disabled only on the specific row without a file. Other
                    // rows keep it editable.
                    case "mark":
                        //没上传文件，备注锁定
                        if (!data.getBoolean("isupload")) {
                            ((TextEdit) source).setEnable("", false, pkEvent.getRowIndex());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 初始化界面数据
     */
    private void initFormPageData() {
        IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        //根据单据是否保存来刷新
        if (data.getDataEntityState().getFromDatabase()) {
            // A panel loaded in createNewData counts as coming from the database. The audit-flow
            // branch only refreshes display properties. The other branch also adds missing
            // categories and drops stale empty rows.
            if (this.isFromAuditFlow()) {
                this.initAttachmentTypeUploadListForAuditFlow();
            } else {
                this.initAttachmentTypeUploadListForDetails();
            }
        } else {
            //保存父界面单据信息
            IDataModel parentModel = this.getParentViewNoPlugin().getModel();
            // A new panel records the parent bill's id and entity name, the same values
            // initDataFromDb filters on when the panel is opened again.
            model.setValue("releasebillid", parentModel.getValue("id"));
            model.setValue("releasebilltype", parentModel.getDataEntityType().getName());
            //根据附件面板初始化
            boolean initFromPanelResult = false;
            // Copying from the bill's attachment panel is tried only when no stored panel was
            // found.
            if(initFromAttachmentPanel){
                initFromPanelResult = this.initAttachmentTypeUploadListFromPanel();
            }
            //根据单据编号重新生成和单据关联的附件分组列表
            if (!initFromPanelResult) {
                // Falls back to building categories from configuration when the copy was not tried
                // or found no files.
                this.initAttachmentTypeUploadList("common");
            }
        }
    }

    /**
     * 获取parentPageId对应的父界面
     *
     * @return
     */
    private IFormView getParentViewNoPlugin() {
        // Resolves the parent view from the parentPageId custom parameter, which must be passed
        // when this form is shown.
        return this.getView().getViewNoPlugin(this.getFormShowCustomParam("parentPageId"));
    }

    /**
     * 获取界面打开时的自定义参数
     *
     * @param key
     * @return
     */
    private String getFormShowCustomParam(String key) {
        // Returns null when the key was not passed, since the value is cast directly from the
        // custom params.
        return (String) this.getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * 根据附件面板初始化附件分组
     *
     * @return 是否初始化成功
     */
    private boolean initAttachmentTypeUploadListFromPanel() {
        // The bill's attachment panel is named by the businessAttachPanelKey custom parameter. Its
        // files are read for the parent entity and the parent bill id.
        String attachmentPanelKey = (String)this.getView().getFormShowParameter().getCustomParam("businessAttachPanelKey");
        IFormView parentView = this.getParentViewNoPlugin();
        IDataModel parentModel = parentView.getModel();
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(parentView.getEntityId(), parentModel.getValue("id"), attachmentPanelKey);
        // With no files the method returns false, and the caller builds the panel from
        // configuration instead.
        if(EmptyUtil.isEmpty(attachments)){
            return false;
        }
        //将读取的附件数据存入当前页面
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject data = model.getDataEntity(true);
        Object pkId = data.getPkValue();
        if(EmptyUtil.isEmpty(pkId)){
            // The panel needs a primary key before attachments are bound to it. When none is set
            // yet, a new one is generated from the entity's alias.
            pkId = DB.genLongId(data.getDataEntityType().getAlias());
            data.set("id", pkId);
        }
        final String entityId = data.getDataEntityType().getName();

        //附件数据适配当前页面
        attachments.forEach(attachment -> {
            // Each copied attachment gets a fresh uid and is pointed at this panel's entity and
            // id, so the saved copies belong to the panel.
            attachment.put("uid", AttachTypeHelper.getInstance().getUid());
            attachment.put("entityNum", entityId);
            attachment.put("billPkId", String.valueOf(model.getValue("id")));
            // Both the preview and the download url are trimmed the same way. The text from the
            // first & onward is cut off, then the value is reduced to the substring starting six
            // characters after where path= begins. Either step is skipped when its marker is
            // absent or at position 0.
            String preViewUrl = (String) attachment.getOrDefault("previewurl", "");
            String url = (String) attachment.getOrDefault("url", "");
            //文件预览、下载地址进行适配处理
            preViewUrl = preViewUrl.indexOf("&") > 0 ? preViewUrl.substring(0, preViewUrl.indexOf("&")) : preViewUrl;
            preViewUrl = preViewUrl.indexOf("path=") > 0 ? preViewUrl.substring(preViewUrl.indexOf("path=") + 6) : preViewUrl;
            url = url.indexOf("&") > 0 ? url.substring(0, url.indexOf("&")) : url;
            url = url.indexOf("path=") > 0 ? url.substring(url.indexOf("path=") + 6) : url;
            attachment.put("previewurl", preViewUrl);
            attachment.put("url", url);
            // The upload time falls back to the current time in milliseconds when the source has
            // no createdate.
            attachment.put("uploadTime", attachment.getOrDefault("createdate", new Date().getTime()));
        });
        AttachmentEdit attachmentEdit = this.getControl("attachment");
        // Stores the adapted attachment maps under this page and entity. An empty result counts as
        // failure, and the method returns false.
        List<DynamicObject> saveAttachments = attachmentEdit.getAttachmentModel().saveAttachments(attachmentEdit.getModel(), view.getPageId(), entityId, attachments);
        if(EmptyUtil.isEmpty(saveAttachments)){
            return false;
        }
        //根据获取到的分组信息设置附件类型相关信息
        AttachTypePanelCache cache = AttachTypeFactory.initAttachmentCache(view, "panel");
        List<AttachTypeItem> itemList = cache.getItemList();
        // The saved attachments' ids, read as Long values, become the file list of the
        // uncategorised group.
        List<Object> fileIds = saveAttachments.stream().map(attach -> attach.getLong("id")).collect(Collectors.toList());
        boolean haveSetting = cache.getSetting() != null;
        // The existing rows are cleared before the group lists are filled, and
        // processAttachTypeEntryFromCache recreates them.
        model.deleteEntryData("entryentity");
        for (AttachTypeItem typeItem : itemList) {
            // All copied files go into the uncategorised group (id 0). Configured categories start
            // empty, and files can then be moved with retype.
            if(typeItem.getAttItemId() == 0L){
                typeItem.setFileIdList(fileIds);
            }
        }
        AttachTypeFactory.putPageCache(view, cache);
        //根据附件分类缓存数据重新生成面板
        this.processAttachTypeEntryFromCache(cache, "panel");
        // Records whether a category configuration matched, which validateAttachTypeChange later
        // compares against.
        model.setValue("attachtypesetting", haveSetting);
        return true;
    }

    /**
     * 根据附件分类缓存初始化分录数据(已保存的面板打开时使用)
     */
    private void initAttachmentTypeUploadListForDetails() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        // Builds the category cache in common mode, then reconciles the saved rows with it instead
        // of regenerating them, so stored file rows keep their order.
        AttachTypePanelCache cache = AttachTypeFactory.initAttachmentCache(view, "common");
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        boolean haveSetting = cache.getSetting() != null;
        //根据附件分类设置分录属性
        initEntryPropFromAttachType(data, cache);
        //根据附件分类缓存生成分录信息
        List<AttachTypeItem> itemList = cache.getItemList();
        // With no categories, the saved rows are shown as they are.
        if (EmptyUtil.isEmpty(itemList)) {
            view.updateView("entryentity");
            return;
        }
        //分录为空，根据附件分类生成分录
        if (EmptyUtil.isEmpty(entries)) {
            // A saved panel without rows gets one empty row per category, in cache order.
            for (AttachTypeItem typeItem : itemList) {
                //设置必录状态
                boolean mustUploadAtCondition = this.itemMustUpload(typeItem);
                // A null must-upload flag counts as false. mustuploadatconfig additionally
                // requires the category's condition to match the parent bill.
                boolean mustUpload = typeItem.getMustUpload() != null && typeItem.getMustUpload();
                DynamicObject newEntry = entries.addNew();
                newEntry.set("attachtypeid", typeItem.getAttItemId());
                newEntry.set("attachtypename", typeItem.getAttachName());
                newEntry.set("attachtypeinfo", typeItem.getAttachInfo());
                newEntry.set("operatenode", typeItem.getAtOperateNode());
                newEntry.set("mustuploadatconfig", mustUploadAtCondition);
                newEntry.set("mustupload", mustUpload);
                newEntry.set("entryattachtypesetting", haveSetting);
            }
        } else {
            // Categories already present only refresh their named head rows; continuation rows
            // with empty names are left alone. Categories missing from the grid are appended at
            // the end. Afterwards, rows whose category no longer exists are dropped only when they
            // hold no file, so a row with a file survives a removed category.
            Set<Long> typeIdSet = entries.stream().map(e -> e.getLong("attachtypeid")).collect(Collectors.toSet());
            for (AttachTypeItem typeItem : itemList) {
                //设置必录状态
                boolean mustUploadAtCondition = this.itemMustUpload(typeItem);
                boolean mustUpload = typeItem.getMustUpload() != null && typeItem.getMustUpload();
                if (typeIdSet.contains(typeItem.getAttItemId())) {
                    entries.forEach(e -> {
                        if (e.getLong("attachtypeid") == typeItem.getAttItemId()) {
                            //只更新分类名称非空的分录
                            if (EmptyUtil.isNoEmpty(e.getString("attachtypename"))) {
                                e.set("attachtypename", typeItem.getAttachName());
                                e.set("attachtypeinfo", typeItem.getAttachInfo());
                                e.set("operatenode", typeItem.getAtOperateNode());
                                e.set("mustuploadatconfig", mustUploadAtCondition);
                                e.set("mustupload", mustUpload);
                            }
                        }
                    });
                } else {
                    DynamicObject newEntry = entries.addNew();
                    newEntry.set("attachtypeid", typeItem.getAttItemId());
                    newEntry.set("attachtypename", typeItem.getAttachName());
                    newEntry.set("attachtypeinfo", typeItem.getAttachInfo());
                    newEntry.set("operatenode", typeItem.getAtOperateNode());
                    newEntry.set("mustuploadatconfig", mustUploadAtCondition);
                    newEntry.set("mustupload", mustUpload);
                    newEntry.set("entryattachtypesetting", haveSetting);
                }
            }
            //去掉与缓存中附件类型对不上且没有附件的分录
            entries.removeIf(e -> itemList.stream().noneMatch(item -> item.getAttItemId().equals(e.getLong("attachtypeid")))
                    && EmptyUtil.isEmpty(e.getDynamicObject("attach")));
        }
        //设置分录标记字段
        entries.forEach(e -> e.set("entrykey", "1"));
        // Every row gets the entrykey 1 marker before the grid is refreshed.
        view.updateView("entryentity");
    }

    /**
     * 根据附件分类缓存初始化分录数据(审批流打开展示用)，不重新生成分录
     */
    private void initAttachmentTypeUploadListForAuditFlow() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        // Unlike the details variant, this never adds or removes rows, so the grid shows exactly
        // what was saved during approval.
        AttachTypePanelCache cache = AttachTypeFactory.initAttachmentCache(view, "common");
        //根据附件分类设置分录属性
        initEntryPropFromAttachType(data, cache);
        view.updateView("entryentity");
    }

    /**
     * 根据附件分类设置分录属性
     * @param data
     * @param cache
     */
    private void initEntryPropFromAttachType(DynamicObject data, AttachTypePanelCache cache) {
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        boolean haveSetting = cache.getSetting() != null;
        List<AttachTypeItem> itemList = cache.getItemList();
        if (EmptyUtil.isNoEmpty(entries)) {
            // For each row, sets the display text and remark from its file, the setting flag and
            // the entrykey marker, then applies the first cached category with the same id.
            entries.forEach(entry -> {
                DynamicObject attachBase = entry.getDynamicObject("attach");
                if (EmptyUtil.isNoEmpty(attachBase)) {
                    entry.set("attachnametext", attachBase.getString("name") + "(" + attachBase.get("size") + "b)");
                    entry.set("mark", attachBase.getString("description"));
                }
                entry.set("entryattachtypesetting", haveSetting);
                entry.set("entrykey", "1");
                if (EmptyUtil.isNoEmpty(itemList)) {
                    for (AttachTypeItem typeItem : itemList) {
                        if (typeItem.getAttItemId().equals(entry.getLong("attachtypeid"))) {
                            //设置必录状态
                            boolean mustUploadAtCondition = this.itemMustUpload(typeItem);
                            // The condition-based must-upload flag and the operation node are set
                            // on every matching row. The plain must-upload flag, the name and the
                            // info are refreshed only on named head rows.
                            entry.set("mustuploadatconfig", mustUploadAtCondition);
                            entry.set("operatenode", typeItem.getAtOperateNode());
                            //分类名称不为空时，更新必录和分类信息
                            if (EmptyUtil.isNoEmpty(entry.getString("attachtypename"))) {
                                boolean mustUpload = typeItem.getMustUpload() != null && typeItem.getMustUpload();
                                entry.set("mustupload", mustUpload);
                                entry.set("attachtypename", typeItem.getAttachName());
                                entry.set("attachtypeinfo", typeItem.getAttachInfo());
                            }
                            break;
                        }
                    }
                }
            });
        }

    }

    /**
     * 附件必录状态
     *
     * @param typeItem
     * @return
     */
    private boolean itemMustUpload(AttachTypeItem typeItem) {
        // A null flag means the category is not required.
        if (typeItem.getMustUpload() == null) {
            return false;
        }
        // Required only when the flag is true and isFilterBill accepts the category's condition
        // against the parent bill's current data. For example, a true flag with an unmet condition
        // gives false, so mustuploadatconfig can differ from mustupload.
        return typeItem.getMustUpload() && AttachTypeHelper.getInstance().isFilterBill(typeItem.getAtCondition(), getParentViewNoPlugin().getModel().getDataEntity(true));
    }

    /**
     * 根据单据编号重新生成和单据关联的附件分组列表
     */
    private void initAttachmentTypeUploadList(String initType) {
        // initType is passed both to the cache factory and to row generation: common for a new
        // panel, special after a configuration change.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //1.初始化生成页面分组缓存与缓存集
        AttachTypePanelCache cache = AttachTypeFactory.initAttachmentCache(view, initType);
        //设置面板id和单据编号
        if (EmptyUtil.isEmpty(model.getValue("id"))) {
            // The id and bill number are filled from the cache only when empty, so an existing
            // panel keeps its own.
            model.setValue("id", cache.getId());
        }
        // Afterwards, attachtypesetting is set to whether the cache holds a setting, and the rows
        // are regenerated from the cache.
        if (EmptyUtil.isEmpty(model.getValue("billno"))) {
            model.setValue("billno", cache.getBillNo());
        }
        //插入子界面信息
        model.setValue("attachtypesetting", (EmptyUtil.isNoEmpty(cache.getSetting())));
        //2.根据附件分类缓存生成分录
        processAttachTypeEntryFromCache(cache, initType);
    }

    /**
     * 根据附件分类缓存生成分录数据
     */
    private void processAttachTypeEntryFromCache(AttachTypePanelCache cache, String initType) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity(true);
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        //2.1 根据附件分类缓存中生成分录信息
        List<AttachTypeItem> itemList = cache.getItemList();
        // An empty cache leaves the current rows untouched rather than clearing them.
        if (EmptyUtil.isEmpty(itemList)) {
            return;
        }
        //根据分组缓存重新生成面板
        DynamicObjectType entryObjectType = model.getEntryEntity("entryentity").getDynamicObjectType();
        // All existing rows, including any file rows, are cleared here.
        model.deleteEntryData("entryentity");
        int rowIndex = 0;
        for (AttachTypeItem typeItem : itemList) {
            List<Object> fileIdList = typeItem.getFileIdList();
            //设置必录状态
            boolean mustUploadAtCondition = this.itemMustUpload(typeItem);
            boolean mustUpload = typeItem.getMustUpload() != null && typeItem.getMustUpload();
            // 操作节点
            String operateNode = typeItem.getAtOperateNode();
            if (EmptyUtil.isEmpty(fileIdList)) {
                //2.2构造空白附件类型，缓存中fileIdList为空，也需要在分录产生数据
                DynamicObject entry = new DynamicObject(entryObjectType);
                // A category without files becomes one empty head row showing its name, info and
                // must-upload flags. That row has no attach object, so isupload stays unset.
                entry.set("attachtypeid", typeItem.getAttItemId());
                entry.set("attachtypename", typeItem.getAttachName());
                entry.set("attachtypeinfo", typeItem.getAttachInfo());
                entry.set("mustuploadatconfig", mustUploadAtCondition);
                entry.set("mustupload", mustUpload);
                entry.set("operatenode", operateNode);
                entries.add(rowIndex++, entry);
            } else {
                //添加初始化附件分类到分录
                int firstRowIndex = rowIndex;
                for (Object id : fileIdList) {
                    //2.3根据fileIdList生成分录数据
                    if (StringUtils.equals(initType, "common") || StringUtils.equals(initType, "panel")) {
                        // common and panel modes insert one row per file. For example, a category
                        // with files [11, 12] gets two rows, and only the first carries the name,
                        // the info and the whole id list in its attachment field.
                        DynamicObject sameAttachTypeEntry = new DynamicObject(entryObjectType);
                        sameAttachTypeEntry.set("attachtypeid", typeItem.getAttItemId());
                        sameAttachTypeEntry.set("isupload", true);
                        entries.add(rowIndex, sameAttachTypeEntry);
                        if (firstRowIndex == rowIndex) {
                            model.setValue("attachtypename", typeItem.getAttachName(), rowIndex);
                            model.setValue("attachtypeinfo", typeItem.getAttachInfo(), rowIndex);
                            model.setValue("attachment", fileIdList.toArray(), rowIndex);
                        }
                    } else if (StringUtils.equals(initType, "special")) {
                        // In special mode only the category's first file inserts a row, and that
                        // row's attachment field receives the whole id list. For later files the
                        // writes below target the following row indexes without inserting a row.
                        if (firstRowIndex == rowIndex) {
                            DynamicObject sameAttachTypeEntry = new DynamicObject(entryObjectType);
                            sameAttachTypeEntry.set("attachtypeid", typeItem.getAttItemId());
                            sameAttachTypeEntry.set("isupload", true);
                            entries.add(rowIndex, sameAttachTypeEntry);
                            model.setValue("attachtypename", typeItem.getAttachName(), rowIndex);
                            model.setValue("attachtypeinfo", typeItem.getAttachInfo(), rowIndex);
                            model.setValue("attachment", fileIdList.toArray(), rowIndex);
                        }
                    }
                    //设置文件+分组等属性信息
                    model.setValue("attach", id, rowIndex);

                    // Each file's row gets its attach id (set just before this line), the
                    // category's operation node and must-upload flags, and the setting flag.
                    model.setValue("operatenode", operateNode, rowIndex);
                    model.setValue("mustuploadatconfig", mustUploadAtCondition, rowIndex);
                    model.setValue("mustupload", mustUpload, rowIndex);
                    //是否存在附件分类设置
                    model.setValue("entryattachtypesetting", cache.getSetting() != null, rowIndex);
                    //设置附件名称文本和备注
                    DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
                    // The display text name(sizeb) and the remark are read back from the
                    // attachment record that the attach id resolved to.
                    DynamicObject attachBase= entryRowEntity.getDynamicObject("attach");
                    model.setValue("attachnametext", attachBase.getString("name") + "(" + attachBase.get("size") + "b)", rowIndex);
                    model.setValue("mark", attachBase.getString("description"), rowIndex);
                    rowIndex++;
                }
            }
        }

        //设置分录标记字段
        entries.forEach(e -> e.set("entrykey", "1"));
        view.updateView("entryentity");
    }

    /**
     * 校验附件类型设置是否有变化，有的话--->重新刷新附件列表
     */
    private void validateAttachTypeChange(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        OperateOption option = operate.getOption();
        DynamicObject dataEntity = model.getDataEntity(true);
        //附件分类缓存数据
        AttachTypePanelCache cache = AttachTypeFactory.getAttachmentTypePanelCache(this.getView());
        List<AttachTypeItem> itemList = cache.getItemList();
        //附件分类配置数据，当前最新的配置（需根据条件筛选）
        DynamicObject settingDb = AttachTypeFactory.getMatchAttachType(this.getView());
        // attachtypesetting tells whether the panel was built with a configuration. When there is
        // neither that flag nor a current match, nothing is compared.
        boolean haveAttachTypeSetting = dataEntity.getBoolean("attachtypesetting");
        boolean haveAttachTypeSettingDb = EmptyUtil.isNoEmpty(settingDb);
        // An operation counts as a save only when its operateType option variable equals save,
        // independent of its opKey.
        boolean saveOperate = StringUtils.equals(option.getVariableValue("operateType", ""), "save");
        if (!haveAttachTypeSetting && !haveAttachTypeSettingDb) {
            return;
        }
        // True when any row has an empty category id, that is, an uncategorised row exists. It is
        // computed once, before any rebuild below.
        boolean existBlankType = dataEntity.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> EmptyUtil.isEmpty(e.getLong("attachtypeid")))
                .distinct()
                .findAny()
                .isPresent();

        String cancelMsg = ResManager.loadKDString("附件分类信息有刷新，已上传附件已统一放在第一个空白分类行，请通过“重分类”操作来调整已上传附件对应的分类。", "AttachTypePanelEdit_0", "bos-ext-tmc");
        //附件分类配置不存在，或未设置分类时存在空白分类，重新生成分组
        if ((!haveAttachTypeSetting && existBlankType) || !haveAttachTypeSettingDb) {
            // Rebuilds when no configuration matches now, or when none was used before but
            // uncategorised rows exist and one matches now.
            this.initAttachmentTypeUploadList("special");
            // A non-save operation is cancelled with the message after the rebuild: refresh shows
            // an OK dialog, others an error notification. A save continues into the comparison
            // below.
            if (!saveOperate) {
                if (opKey.equals("refreshattachtype")) {
                    this.getView().showConfirm(cancelMsg, MessageBoxOptions.OK);
                } else {
                    this.getView().showErrorNotification(cancelMsg);
                }
                args.setCancel(true);
                args.setCancelMessage(cancelMsg);
                return;
            }
        }
        //比较附件分类缓存与附件分类配置
        Set<Long> allTypeIdSet = new HashSet<>(10);
        //缓存数据id以及实体映射关系
        Map<Long, AttachTypeItem> idAndTypeItemMap = itemList.stream().collect(Collectors.toMap(AttachTypeItem::getAttItemId, dy -> dy, (m1, m2) -> m1));
        //查库数据id以及实体映射关系
        Map<Long, DynamicObject> idAndAttachTypeMap = haveAttachTypeSettingDb ? settingDb.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (m1, m2) -> m1)) : new HashMap<>(10);
        allTypeIdSet.addAll(idAndTypeItemMap.keySet());
        allTypeIdSet.addAll(idAndAttachTypeMap.keySet());
        boolean typeCountChange = false;
        boolean otherChange = false;
        // Category 0 is skipped. A category present on only one side sets typeCountChange and
        // stops the loop. A difference in condition, operation node, name or must-upload flag sets
        // otherChange. For example, cache ids {0, 1, 2} against configuration ids {1, 3} end the
        // loop at a count change.
        for (Long typeId : allTypeIdSet) {
            if (typeId == 0L) {
                continue;
            }
            AttachTypeItem attachTypeItem = idAndTypeItemMap.get(typeId);
            DynamicObject attachTypeDy = idAndAttachTypeMap.get(typeId);
            //存在类型为空，或者id不对等，说明附件类型有变化
            if (attachTypeItem == null || EmptyUtil.isEmpty(attachTypeDy)) {
                typeCountChange = true;
                break;
            }
            //判断分组的关键属性是否一致
            if (!StringUtils.equals(attachTypeItem.getAtCondition(), attachTypeDy.getString("atsavecondition_tag"))
                    || !StringUtils.equals(attachTypeItem.getAtOperateNode(), attachTypeDy.getString("atoperatenode"))
                    || !StringUtils.equals(attachTypeItem.getAttachName(), attachTypeDy.getString("attachname"))
                    || ((EmptyUtil.isNoEmpty(attachTypeItem.getMustUpload()) && attachTypeItem.getMustUpload()) != attachTypeDy.getBoolean("ismustupload"))) {
                // A null or false cached must-upload flag both compare as false against
                // ismustupload.
                otherChange = true;
            }
        }
        // A count change rebuilds the rows in special mode. Non-save operations are cancelled. A
        // save continues with skipValidate set to 1, so the rebuilt grouping can be stored without
        // field validation.
        if (typeCountChange) {
            //附件分类数量有变化，重新生成分组
            this.initAttachmentTypeUploadList("special");
            //非保存操作阻塞，让用户手动处理映射关系
            if (!saveOperate) {
                if (opKey.equals("refreshattachtype")) {
                    this.getView().showConfirm(cancelMsg, MessageBoxOptions.OK);
                } else {
                    this.getView().showErrorNotification(cancelMsg);
                }
                args.setCancel(true);
                args.setCancelMessage(cancelMsg);
                return;
            }
            //保存操作，跳过校验
            operate.getOption().setVariableValue("skipValidate", "1");

        } else if (otherChange) {
            //附件分组重置单据分组分录数据初始化
            this.initAttachmentTypeUploadListForDetails();
            // Other changes reconcile the rows in place, keeping their files. A save with an
            // uncategorised group on either side also skips field validation.
            if (saveOperate && allTypeIdSet.contains(0L)) {
                //暂存操作手动分组需要保存，直接跳过字段校验
                operate.getOption().setVariableValue("skipValidate", "1");
            }
        }
        //非保存操作仍存在空白分类时，阻塞操作
        if (!saveOperate && existBlankType && !opKey.equals("refreshattachtype")) {
            // Any other non-save operation is still cancelled while uncategorised rows existed
            // before the rebuild, even when the categories are unchanged. Refresh is exempt.
            this.getView().showErrorNotification(cancelMsg);
            args.setCancelMessage(cancelMsg);
            args.setCancel(true);
            return;
        }
        // Reached only when the operation was not cancelled. It records whether a configuration
        // matches now, for the next comparison.
        model.setValue("attachtypesetting", haveAttachTypeSettingDb);
    }


    /**
     * 重命名、重分类弹框
     *
     * @param opKey
     */
    private void showAttachForm(String opKey) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject currentRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
        DynamicObject attachBase = currentRowEntity.getDynamicObject("attach");
        // Both dialogs are modal and return to closedCallBack with opKey as the action id. The
        // current row index travels in the custom params.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fbd_attach_text_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("rowIndex", rowIndex);
        if (StringUtils.equals("rename", opKey)) {
            String fileName = attachBase.getString("name");
            // Splits at the last dot: archive.tar.gz gives name archive.tar and suffix .gz. A name
            // without a dot gets an empty suffix, and .env gives an empty name with suffix .env.
            String name = fileName.contains(".") ?
                    fileName.substring(0, fileName.lastIndexOf(".")) :
                    fileName;
            String suffix = fileName.contains(".") ?
                    fileName.substring(fileName.lastIndexOf(".")) :
                    "";
            customParams.put("inputtext", name);
            customParams.put("fileSuffix", suffix);
            customParams.put("uid", attachBase.getString("uid"));
            parameter.setCaption(ResManager.loadKDString("重命名", "AttachTypePanelEdit_2", "bos-ext-tmc"));
        } else if (StringUtils.equals("retype", opKey)) {
            // Retype replaces the text dialog with a combo dialog.
            parameter.setFormId("fbd_attach_combo_dialog");
            AttachTypePanelCache attachmentTypePanelCache = AttachTypeFactory.getAttachmentTypePanelCache(view);
            List<AttachTypeItem> itemList = attachmentTypePanelCache.getItemList();
            List<ComboItem> comboItems = new ArrayList<>(10);
            // Combo values are category ids as strings. They are serialised with fastjson into
            // typeItemList, and closedCallBack parses the chosen id back with Long.parseLong.
            itemList.stream()
                    .filter(item -> EmptyUtil.isNoEmpty(item.getAttItemId()))
                    .forEach(item -> {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(item.getAttachName()));
                        comboItem.setValue(item.getAttItemId().toString());
                        comboItems.add(comboItem);
                    });
            // The file id and its current category let closedCallBack move the file between the
            // cached lists.
            customParams.put("opFileId", attachBase.getPkValue());
            customParams.put("oldTypeId", currentRowEntity.getLong("attachtypeid"));
            customParams.put("typeItemList", JSON.toJSONString(comboItems));
            parameter.setCaption(ResManager.loadKDString("重分类", "AttachTypePanelEdit_3", "bos-ext-tmc"));
        }
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, opKey));
        view.showForm(parameter);
    }

    /**
     * 预览文件
     */
    private void previewFile() {
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
        DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");
        // A row without a file does nothing, which matches the grid listener hiding preview on
        // such rows.
        if (EmptyUtil.isEmpty(attachBase)) {
            return;
        }
        // The preview request is built from the attachment record by the helper's getFileInfo.
        this.getView().previewAttachment(AttachTypeHelper.getInstance().getFileInfo(attachBase));
    }

    /**
     * 下载文件
     */
    private void downloadFile() {
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
        DynamicObject attachBase = entryRowEntity.getDynamicObject("attach");
        if (EmptyUtil.isEmpty(attachBase)) {
            return;
        }
        // Converts the stored attachment url into a download url and opens it in the client.
        String downloadUrl = UrlService.getAttachmentDownloadUrl(attachBase.getString("url"));
        this.getView().openUrl(downloadUrl);
    }

    /**
     * 下载全部附件
     */
    private void downloadAllAttachments() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        // 附件ID集合
        Set<Long> attachIdSet = new HashSet<>(10);
        // Ids are collected from each row's multi-attachment field, not from the single attach
        // field. A category's head row holds its whole list, and the Set removes duplicates.
        entries.forEach(entry -> {
            DynamicObjectCollection attaches = entry.getDynamicObjectCollection("attachment");
            if (EmptyUtil.isNoEmpty(attaches)) {
                attachIdSet.addAll(attaches.stream().map(att -> att.getLong("fbasedataid_id")).collect(Collectors.toSet()));
            }
        });
        // With no ids, or no matching bd_attachment records, the method returns without starting a
        // download.
        if (EmptyUtil.isEmpty(attachIdSet)) {
            return;
        }
        // 查询附件
        DynamicObjectCollection attachmentList = QueryServiceHelper.query("bd_attachment", "name,url", new QFilter("id", "in", attachIdSet.toArray()).toArray());
        if (EmptyUtil.isEmpty(attachmentList)) {
            return;
        }
        List<BatchDownloadRequest.File> attachments = new ArrayList<>(10);
        attachmentList.forEach(attachment -> {
            BatchDownloadRequest.File batchFile = new BatchDownloadRequest.File(attachment.getString("name"), attachment.getString("url"));
            attachments.add(batchFile);
        });
        // Every file goes into one folder named attachment inside the archive, and the request
        // itself is named downloadall.
        BatchDownloadRequest.Dir downloadDir = new BatchDownloadRequest.Dir("attachment");
        BatchDownloadRequest.File[] files = attachments.toArray(new BatchDownloadRequest.File[attachments.size()]);
        downloadDir.setFiles(files);
        BatchDownloadRequest bdr = new BatchDownloadRequest("downloadall");
        bdr.setDirs(new BatchDownloadRequest.Dir[]{downloadDir});
        FileService fs = FileServiceFactory.getAttachmentFileService();
        OutputStream out = null;
        String url = "";
        try {
            // The archive is written to a temporary file, which is then stored in the
            // temporary-file cache with a timeout argument of 2 * 60. The returned url is what the
            // client downloads.
            File file = File.createTempFile("attachment", ".zip");
            out = new FileOutputStream(file);
            // A fixed browser user-agent string is passed to batchDownload along with the request
            // and the output stream.
            String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.93 Safari/537.36";
            fs.batchDownload(bdr, out, userAgent);
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            url = cache.saveAsUrl(file.getName(), new FileInputStream(file), 2 * 60);
        }catch (Exception e){
            LOGGER.error("AttachTypePanelEdit downloadAllAttachments error.", e);
        }finally {
            // The output stream is closed in finally whether or not the download succeeded, and a
            // close failure is only logged.
            if (out != null){
                try {
                    out.close();
                }catch (Exception e){
                    LOGGER.error("AttachTypePanelEdit downloadAllAttachments close outPutStream error.", e);
                }
            }
        }
        if(EmptyUtil.isNoEmpty(url)){
            view.download(url);
        }
	}

    /**
     * 是否来自审批流场景
     */
    private boolean isFromAuditFlow(){
        // Reads SCENE from the parent bill's custom params. AUDITFLOW in any letter case marks the
        // approval scene, and a missing key counts as not approval.
        FormShowParameter parentFormShowParameter = this.getParentViewNoPlugin().getFormShowParameter();
        Map<String, Object> customParams = parentFormShowParameter.getCustomParams();
        return StringUtils.equalsIgnoreCase((String) customParams.getOrDefault("SCENE", ""), "AUDITFLOW");
    }

}
