/*
 * Adjusts a bill form's view for the change and revise workflow: it colours changed cells in entry
 * grids, sets lock and background properties on revisable fields, and swaps which toolbar buttons
 * are shown. Header fields are updated through the view's control metadata, while fields whose
 * parent is an EntryType are grouped by entry name and changed column by column on that entry's
 * grid. getOperationKey reads the runtime form metadata to find the toolbar item bound to an
 * operation, and setReviseDisplay and reNewBillDisplay use it to toggle the revise and revisesave
 * buttons. findNodeById is a standalone breadth-first tree search.
 */
package kd.bos.ext.scmc.changemodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;

/**
 * 变更页面显示的辅助类
 *
 */
public class ChangeDisplayHelper {

    /**
     * Builds one highlighted cell style for each changed field of each row. The row's value under
     * entryId is turned into a string and looked up in logFieldsMap, so the map keys must match
     * String.valueOf of that value, and rows with no entry stay unstyled. All styles are sent to
     * the grid in a single setCellStyle call, and an empty rows list returns without touching the
     * grid.
     */
    @SuppressWarnings("rawtypes")
    public static void markEntryChangeField(EntryGrid entryGrid, Map<String, List<String>> logFieldsMap, List<RowDataEntity> rows, String entryId) {
        if (entryGrid == null || logFieldsMap == null || rows == null || rows.size() == 0) {
            return;
        }

        List<CellStyle> cellStyles = new ArrayList<CellStyle>();
        for (RowDataEntity entity : rows) {
            List<String> fields = logFieldsMap.get(String.valueOf(entity.getDataEntity().get(entryId)));
            if (fields != null) {
                for (String field : fields) {
                    CellStyle item = new CellStyle();
                    item.setFieldKey(field);
                    item.setRow(entity.getRowIndex());
                    item.setBackColor("#ffebd2");
                    cellStyles.add(item);
                }
            }
        }

        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * Passes a null colour, so the same per-field update resets the background of each logged
     * field instead of setting one.
     */
    @SuppressWarnings("rawtypes")
    public static void clearChangeFieldMark(IFormView view, Set<String> logFields) {
        markChangeFieldByColor(view, logFields, null);
    }

    /**
     * Header fields get the colour through updateControlMetadata with a map of the form item.bc.
     * Entry fields are first collected per entry, so each grid is fetched once and then coloured
     * column by column. Fields not found on the entity type are skipped.
     */
    @SuppressWarnings({ "unchecked" })
    private static void markChangeFieldByColor(IFormView view, Set<String> logFields, String color) {
        if (view == null || logFields == null) return;

        MainEntityType dataEntityType = view.getModel().getDataEntityType();

        HashMap<String, Object> fieldMap = new HashMap<String, Object>();

        HashMap<String, Object> itemMap = new HashMap<String, Object>();
        itemMap.put("bc", color);
        fieldMap.put("item", itemMap);

        // 单据体字段
        Map<String, Set<String>> entryFields = new HashMap<>(8);

        for (String field : logFields) {
            IDataEntityProperty property = dataEntityType.findProperty(field);
            if (property != null) {
                IDataEntityType parent = property.getParent();
                if (parent instanceof EntryType) {
                    Set<String> fields = entryFields.computeIfAbsent(parent.getName(), k -> new HashSet<>(8));
                    fields.add(field);
                } else {
                    view.updateControlMetadata(field, fieldMap);
                }
            }
        }

        for (Iterator<Map.Entry<String, Set<String>>> it = entryFields.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Set<String>> row = it.next();

            EntryGrid entryGrid = (EntryGrid) view.getControl(row.getKey());

            for (String field : row.getValue()) {
                entryGrid.setColumnProperty(field, "bc", color);
            }
        }
    }

    /**
     * Breadth-first search that returns the first node whose id equals targetId, so when ids
     * repeat the shallowest match wins; a null root, a null id or no match yields null.
     */
    public static TreeNode findNodeById(TreeNode root, String targetId) {
        if (root == null || targetId == null) {
            return null;
        }

        // 创建队列用于层序遍历
        Queue<TreeNode> queue = new LinkedList<>();
        queue.offer(root);

        while (!queue.isEmpty()) {
            TreeNode curr = queue.poll();

            // 匹配当前节点ID
            if (curr.getId() != null && curr.getId().equals(targetId)) {
                return curr;
            }

            // 将子节点加入队列
            if (curr.getChildren() != null) {
                for (TreeNode child : curr.getChildren()) {
                    queue.offer(child);
                }
            }
        }
        return null; // 未找到节点
    }

    /**
     * 打开新单时，开启可修订字段的编辑
     */
    public static void reNewBillDisplay(IFormView view) {

        MainEntityType dataEntityType = view.getModel().getDataEntityType();

        String entityId = dataEntityType.getName();
        // Revisable fields come from this entity's change model. The buttons are then left in the
        // opposite state to the one setReviseDisplay leaves, with revise visible and revisesave
        // hidden.
        Set<String> canReviseFields = ChangeModelHelper.getCanReviseFields(entityId);

        // 锁定类型52，不设背景色
        setReviseDisplay(view, canReviseFields, "52", null);

        /*
         * 修订默认显示
         */
        String reviseKey = getOperationKey(entityId, "revise");
        if (StringUtils.isNotBlank(reviseKey)) {
            view.setVisible(true, reviseKey);
        }

        /*
         * 修订保存默认隐藏
         */
        String revisesaveKey = getOperationKey(entityId, "revisesave");
        if (StringUtils.isNotBlank(revisesaveKey)) {
            view.setVisible(false, revisesaveKey);
        }
    }

    /**
     * Default revise display: lock type 4 and the same highlight colour used for changed cells.
     */
    public static void setReviseDisplay(IFormView view, Set<String> canReviseFields) {
        setReviseDisplay(view,  canReviseFields,"4","#ffebd2");
    }
    /**
     * 显示单据修订时可被修订字段的状态
     */
    @SuppressWarnings({ "unchecked" })
    public static void setReviseDisplay(IFormView view, Set<String> canReviseFields,String lockType,String backColor) {

        // One shared map carrying the lock type and background is applied to every header field
        // and to each entry container, and each of these is enabled. Each entry column also gets
        // the lock and colour set on its grid and is enabled through the row-indexed setEnable.
        MainEntityType dataEntityType = view.getModel().getDataEntityType();

        HashMap<String, Object> fieldMap = new HashMap<String, Object>();
        fieldMap.put("l", lockType);
        HashMap<String, Object> itemMap = new HashMap<String, Object>();
        itemMap.put("bc", backColor);
        fieldMap.put("item", itemMap);

        // 一个单据体允许多个修改字段
        // 基本信息中允许多个可修改字段
        Map<String, Set<String>> entryFields = new HashMap<>(8);

        for (String field : canReviseFields) {
            IDataEntityProperty property = dataEntityType.findProperty(field);
            if (property != null) {
                IDataEntityType parent = property.getParent();
                if (parent instanceof EntryType) {
                    Set<String> fields = entryFields.computeIfAbsent(parent.getName(), k -> new HashSet<>(8));
                    fields.add(field);
                } else {

                    view.updateControlMetadata(field, fieldMap);
                    view.setEnable(true, field);
                }
            }
        }

        for (Iterator<Map.Entry<String, Set<String>>> it = entryFields.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Set<String>> next = it.next();

            EntryGrid entryGrid = (EntryGrid) view.getControl(next.getKey());
            view.updateControlMetadata(next.getKey(), fieldMap);
            view.setEnable(true, next.getKey());

            for (String field : next.getValue()) {
                entryGrid.setColumnProperty(field, "l", lockType);
                entryGrid.setColumnProperty(field, "bc", backColor);
                view.setEnable(true, -1, field);
            }

        }

        // After the fields are set, the revise button is hidden and revisesave is shown.
        // revisesave's metadata first gets a vi value of 63 in a fresh map, so the lock and colour
        // map above is not applied to the button.
        String reviseKey = getOperationKey(dataEntityType.getName(), "revise");
        String revisesaveKey = getOperationKey(dataEntityType.getName(), "revisesave");

        /*
         * 这里反转显示操作按钮
         */
        if (StringUtils.isNotBlank(reviseKey)) {
            view.setVisible(false, reviseKey);
        }

        if (StringUtils.isNotBlank(revisesaveKey)) {
            fieldMap = new HashMap<String, Object>();
            fieldMap.put("vi", Integer.valueOf(63));
            view.updateControlMetadata(revisesaveKey, fieldMap);
            view.setVisible(true, revisesaveKey);
        }

    }

    /**
     * 操作在form metadata里对应的工具栏按钮key
     * 
     */
    public static String getOperationKey(String entityId, String opType) {
        // Reads the runtime form metadata for the entity number and returns the key of the first
        // toolbar item whose operation key equals opType. When the form, its items or a match is
        // missing, the result is an empty string, which callers test with isNotBlank before
        // toggling visibility.
        String validKey = "";
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityId, MetaCategory.Form), MetaCategory.Form);

        if (formMeta != null) {
            List<ControlAp<?>> items = formMeta.getItems();
            if (items != null) {
                List<String> collect = items.stream().filter(k -> k instanceof BarItemAp).filter(k -> opType.equals(((BarItemAp) k).getOperationKey())).map(AbstractElement::getKey)
                        .collect(Collectors.toList());
                if (collect.size() > 0) {
                    validKey = collect.get(0);
                }
            }
        }
        return validKey;
    }

}
