/*
 * Marks changed fields in the entry grids of a change-content page, and ties cell clicks to a
 * change tree on another page. At registration it reads the entry keys in the change log, either
 * for the source bill named in the model (content type "xbill") or for the current bill, and adds
 * click and bind listeners to those grids. When rows bind, it fetches each entry's logged changed
 * fields and marks them in the grid. On a cell click it builds a node id from the row and field,
 * finds that node in the tree cached on the other page, and focuses it. Both handlers need the
 * custom parameters content_type and contentview_pageid from the page that opened this form.
 */
package kd.bos.ext.scmc.changemodel.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.scmc.changemodel.helper.ChangeDisplayHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

/**
 * @description 变更内容-明细标识变更控件
 */
public class ChangeContentPlugin extends AbstractBillPlugIn
        implements CellClickListener, EntryGridBindDataListener{
    public void registerListener(EventObject event) {

        // content_type picks whose change log is read: "xbill" uses sourcebillid and
        // sourcebillentity from the model, and any other value uses the current entity name and
        // primary key.
        String contentType = (String)getView().getFormShowParameter()
                .getCustomParam("content_type");

        Set<String> entrys;
        if ("xbill".equals(contentType)){
            Object pkId = getModel().getValue("sourcebillid");
            String entityId = (String) getModel().getValue("sourcebillentity");
            entrys = ChangeLogHelper.getEntryKeyByLog(entityId,pkId);
        }else{
            String entityId = getModel().getDataEntity().getDataEntityType().getName();
            Object pkId = getModel().getDataEntity().getPkValue();
            entrys = ChangeLogHelper.getEntryKeyByLog(entityId,pkId);
        }

        // Entry keys that have no grid control on this form are skipped, so a logged entry absent
        // here causes no error.
        for (String entry : entrys) {
            // 为有变更的分录表格注册点击和绑定监听
            EntryGrid grid = (EntryGrid) this.getControl(entry);
            if (grid != null) {
                grid.addCellClickListener(this);
                grid.addDataBindListener(this);
            }
        }

    }

    public void cellClick(CellClickEvent event) {

        // A negative row index means no data row was clicked, so nothing is located.
        int row = event.getRow();
        if (row < 0)
            return;

        //实体标识
        String entrykey = ((EntryGrid) event.getSource()).getEntryKey();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(entrykey);
        if(entrys==null)
            return;

        DynamicObject entry = entrys.get(row);
        if(entry == null)
            return;

        String fieldKey = event.getFieldKey();
        FormShowParameter param = this.getView().getFormShowParameter();
        // contentview_pageid names the page that holds the change tree; without it, or without
        // that page, the click does nothing.
        String contentview_pageid= (String)param.getCustomParam("contentview_pageid");
        if (StringUtils.isEmpty(contentview_pageid))
            return;

        IFormView view = getView().getView(contentview_pageid);
        if (view == null)
            return;

        TreeView treeview = (TreeView)view.getControl("changetreeview");
        // The tree JSON is read from that page's cache under its page id plus "_treeNodes"; an
        // empty entry stops the lookup.
        String searchNodesCacheKey =  view.getPageId() + "_treeNodes";
        String treeJson = view.getPageCache().get(searchNodesCacheKey);

        if(StringUtils.isEmpty(treeJson))
            return;

        // 检索树内容
        TreeNode root = SerializationUtils.fromJsonString(treeJson, TreeNode.class);

        // 定位，需定位到某个字段
        String id = "";
        String contentType = (String)this.getView().getFormShowParameter()
                .getCustomParam("content_type");
        // Node ids join a row identifier with the field key. For "xbill" the identifier is the
        // row's value in the field named by the scheme's "srcid" for this entry; otherwise it is
        // the row's primary key. For example, key 1001 and field "qty" give "1001qty". With no
        // srcid configured the id stays empty.
        if ("xbill".equals(contentType)){
            String entityId = this.getModel().getDataEntityType().getName();
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(entityId);
            Map<String, Map<String, String>> entryAndOp = ChangeModelHelper.getXBillEntryAndOp(changeModel);
            if (entryAndOp != null && entryAndOp.size() > 0) {
                Map<String, String> map = entryAndOp.get(entrykey);
                if (map != null) {
                    String srcId = map.get("srcid");
                    if (StringUtils.isNotBlank(srcId)) {
                        id = entry.get(srcId) + fieldKey;
                    }
                }
            }
        } else {
            id = entry.getPkValue() + fieldKey;
        }

        // When the node is found it is focused and expanded, and sendFormAction pushes those
        // changes on the tree page to the client.
        TreeNode node = ChangeDisplayHelper.findNodeById(root,id);
        if(node != null){
            treeview.focusNode(node);
            treeview.expand(node.getId());
            getView().sendFormAction(view);
        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    public void entryGridBindData(EntryGridBindDataEvent event) {

        String entryKey = ((EntryGrid) event.getSource()).getEntryKey();
        List<RowDataEntity> rows = event.getRows();

        EntryGrid grid = (EntryGrid)event.getSource();

        FormShowParameter param = this.getView().getFormShowParameter();
        String contentview_pageid= (String)param.getCustomParam("contentview_pageid");
        if (StringUtils.isEmpty(contentview_pageid))
            return;
        IFormView view = getView().getView( contentview_pageid);
        if (view == null)
            return;
        // isallversion on the tree page chooses between all logged versions and only the latest,
        // in the non-xbill branch only; a null value counts as false through Boolean.TRUE.equals.
        Boolean isAllVersion = (Boolean) view.getModel().getValue("isallversion");

        String contentType = (String)this.getView().getFormShowParameter()
                .getCustomParam("content_type");
        if ("xbill".equals(contentType)){
            Long srcBillId = (Long) this.getView().getModel().getValue("sourcebillid");
            Long xBillId = (Long) this.getView().getModel().getDataEntity().getPkValue();
            String srcEntityId = (String) this.getView().getModel().getValue("sourcebillentity");
            // In the xbill branch, changed fields come from the log that links the source bill and
            // this bill. Rows are matched on the "srcid" field from the XBillEntryAndOp custom
            // parameter, not on "id", and isallversion is not used.
            Map<String, Map<String, List<String>>> logFieldsMap = ChangeLogHelper.getLogFields4XBill(srcBillId,xBillId,srcEntityId);
            if (logFieldsMap != null && logFieldsMap.size() > 0){
                Map<String, List<String>> map = logFieldsMap.get(entryKey);
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Map<String, Map<String, String>> entryAndOp = (Map<String, Map<String, String>>) customParams.get("XBillEntryAndOp");
                if (entryAndOp != null){
                    Map<String, String> xBillEntryMap = entryAndOp.get(entryKey);
                    ChangeDisplayHelper.markEntryChangeField(grid,map,rows,xBillEntryMap.get("srcid"));
                }
            }
        } else {
            Long srcBillId = (Long) this.getModel().getDataEntity().getPkValue();
            String srcEntityId = this.getModel().getDataEntityType().getName();
            Map<String, Map<String, List<String>>> logFieldsMap;
            if (Boolean.TRUE.equals(isAllVersion))
                logFieldsMap = ChangeLogHelper.getAllLogFields(srcBillId,srcEntityId);
            else
                logFieldsMap = ChangeLogHelper.getLastestLogFields(srcBillId,srcEntityId);
            if (logFieldsMap != null && logFieldsMap.size() > 0){
                // 当前分录的变更字段
                Map<String, List<String>> map = logFieldsMap.get(entryKey);
                // Rows are matched on their "id" field against the entry's logged field list; when
                // this entry has no logged changes, map is null and is passed on as it is.
                ChangeDisplayHelper.markEntryChangeField(grid,map,rows,"id");
            }
        }
    }
}
