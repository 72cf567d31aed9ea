/*
 * Splits or copies one selected row of an entry grid. initialize parses the operation's JSON
 * parameter into mapParam, which invokeOperation then reads, so initialize must run first.
 * invokeOperation checks that exactly one row is selected and opens a modal settings form with a
 * close callback. closedCallBack takes the popup's return data, fills rowcount-1 new rows from the
 * source row's chosen fields and copies its BOTP link rows where present. For splits only, it then
 * runs the plugin class named in the returned data.
 */
package kd.bos.ext.scmc.operation.entryrowop;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class EntryRowOp extends FormOperate implements ICloseCallBack {

    private static final Log logger = LogFactory.getLog(EntryRowOp.class);
	/**
	 * Parsed from the operation parameter; invokeOperation reads its "entrykey" to find the grid
	 * and passes the whole map to the popup as custom param "param".
	 */
	private Map<String, Object> mapParam;

	/** 行设置 */
	private static final String POP_VIEW = "scmc_entryrowopparam";

	@Override
	public void initialize(Map<String, Object> params) {
		super.initialize(params);
		// 自定义参数
		Map<String, Object> custParamObj = (Map<String, Object>) params.get("parameter");
		String paramValue = (String) custParamObj.get("parameter");
		// A blank parameter string gives an empty map rather than a parse error.
		if (StringUtils.isBlank(paramValue)) {
			mapParam = new HashMap<>();
		} else {
			mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
		}
	}

	@Override
	protected OperationResult invokeOperation() {
		IFormView view = this.getView();
		String opType = this.getType();
		// 单据体标识
		String entryKey = (String) mapParam.get("entrykey");
		EntryGrid grid = view.getControl(entryKey);
		int[] selectRows = grid.getSelectRows();
		// Zero or several selected rows stop the operation with a tip; exactly one is required.
		if (selectRows == null || selectRows.length != 1) {
			// 请选择一行数据。
			view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "EntryRowOp_3", "bos-ext-scmc"));
			return super.invokeOperation();
		}

		String entityId = this.getEntityId();
		// This check runs before opType is examined, so on sales out bills a kit parent row is
		// refused for copy as well as split.
		if("im_saloutbill".equals(entityId)){
			Object productType = view.getModel().getValue("kitproducttype", selectRows[0]);
			if("kitparent".equals(productType)){
				// 套件父项物料不允许拆分行。
				view.showTipNotification(ResManager.loadKDString("套件父项物料不允许拆分行。", "EntryRowOp_6", "bos-ext-scmc"));
				return super.invokeOperation();
			}
		}


		// Any other opType keeps an empty action id and the generic caption, and closedCallBack
		// then returns at once since it accepts only the split and copy ids.
		String closeCallBackActionId = "";
		// 弹出窗口标题
		String caption = ResManager.loadKDString("行设置", "EntryRowOp_0", "bos-ext-scmc");
		if ("entryrowsplitop".equals(opType)) { // 拆分行
			closeCallBackActionId = "entryrowsplit_callback";
			caption = ResManager.loadKDString("拆分行设置", "EntryRowOp_1", "bos-ext-scmc");
		} else if ("entryrowcopyop".equals(opType)) { // 复制行
			closeCallBackActionId = "entryrowcopy_callback";
			caption = ResManager.loadKDString("复制行设置", "EntryRowOp_2", "bos-ext-scmc");
		}
		// 创建弹框参数
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(POP_VIEW); // 弹框页面
		parameter.getOpenStyle().setShowType(ShowType.Modal); // 设置弹框类型为模态窗口
		parameter.setCaption(caption); // 弹窗标题
		parameter.setCustomParam("param", mapParam);
		// 设置弹窗回调
		parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), closeCallBackActionId));
		// 打开弹窗页面
		view.showForm(parameter);
		return super.invokeOperation();
	}

	// 页面关闭后的回调事件
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		IFormView mainView = e.getView();
        // The selection is read again from the grid named by the returned entrykey, not reused
        // from invokeOperation.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
		// 行设置返回参数。
		if (returnData == null || !("entryrowsplit_callback".equals(actionId)
				|| "entryrowcopy_callback".equals(actionId))) {
			return;
		}
		// 单据体标识
		String entryKey = (String) returnData.get("entrykey");
		EntryGrid grid = mainView.getControl(entryKey);
		int[] selectRows = grid.getSelectRows();
		if (selectRows == null || selectRows.length != 1) {
			// 请选择一行数据。
			mainView.showTipNotification(ResManager.loadKDString("请选择一行数据。", "EntryRowOp_3", "bos-ext-scmc"));
			return;
		}
		int selectRowIndex = selectRows[0];

		// 物料校验
        String materialKey = (String) returnData.get("material");
        Object material = mainView.getModel().getValue(materialKey, selectRowIndex);
        if (material == null) {
            // 选择的分录没有物料信息，不允许操作行。
            mainView.showTipNotification(ResManager.loadKDString("选择的分录没有物料信息，不允许操作行。", "EntryRowOp_4", "bos-ext-scmc"));
            return;
        }
		// Stored in the map because executeEntryRowOp reads the action id from returnData to
		// choose its copy flag.
		returnData.put("actionid", actionId);


		// 执行分录行操作
		List<Integer> newRowIndex = executeEntryRowOp(mainView, returnData, selectRowIndex);

		// 拆分行完成后的业务处理
		if (!"entryrowsplit_callback".equals(actionId)){
		    logger.info("EntryRowOp=====actionId = " + actionId);
			return;
		}
		// The plugin receives the view, entry key, source row index and the indexes of the rows
		// just created.
		EntryRowOpArgs args = new EntryRowOpArgs();
		args.setView(mainView);
		args.setEntryKey(entryKey);
		args.setSrcRowIndex(selectRowIndex);
		args.setNewRowIndex(newRowIndex);
		String pluginName = (String) returnData.get("pluginname");
		excutePlugin(pluginName, args);
	}

	/**
	 * rowcount counts the source row too, so rowcount-1 rows are made: with 5 rows, row 1
	 * selected, rowcount 3 and createtype "1", rows are inserted at 2 and 3; with any other
	 * createtype rows 5 and 6 are appended. A rowcount of 1 or less creates nothing and returns an
	 * empty list.
	 */
	private List<Integer> executeEntryRowOp(IFormView mainView, Map<String, Object> returnData, int selectRowIndex) {
		IDataModel model = mainView.getModel();
		int rowcount = (int) returnData.get("rowcount");
		String addType = (String) returnData.get("createtype");
		String actionId = (String) returnData.get("actionid");
		String entryKey = (String) returnData.get("entrykey");
		JSONArray fieldData = (JSONArray) returnData.get("fielddata");

		// Each fielddata item carries both flags; "splitrow" decides copying for a split,
		// "copyrow" for a copy.
		String copyColumnKey = "copyrow";
		if ("entryrowsplit_callback".equals(actionId)) {
			copyColumnKey = "splitrow";
		}
		int entryRowCount = model.getEntryRowCount(entryKey);
		boolean isAppend = true;
		int index;
		if ("1".equals(addType)) { // 插入
			index = selectRowIndex + 1;
			isAppend = false;
		} else { // 追加
			index = entryRowCount;
		}

		// 如果分录存在BOTP关联关系，对关联关系的分录也要复制
        DynamicObjectCollection entry_lk = null;
        // The source row's link rows are read once before any row is added and reused for every
        // new row.
        if (isDrawByBOTP(model, entryKey)) {
            entry_lk = getSrcRowRelation(selectRowIndex, model, entryKey);
        }

		model.getDataEntity(true);
		// All values are set between beginInit and endInit, and updateView refreshes the grid once
		// after the loop.
		model.beginInit();
		// Append mode creates every new row at the end up front; insert mode inserts one row per
		// pass at index+i, so new rows follow the source row in order.
		if (isAppend) {
			model.batchCreateNewEntryRow(entryKey, rowcount - 1);
		}
		List<Integer> newEntryRowIndex = new ArrayList<>(rowcount);
		for (int i = 0; i < rowcount - 1; i++) {
			if (!isAppend) {
				model.insertEntryRow(entryKey, index + i);
			}
			for (Object fieldObject : fieldData) {
				JSONObject fieldSettingMap = (JSONObject) fieldObject;
				String currentMetaDataKey = fieldSettingMap.getString("currentmetadatakey");
				// currentmetadatakey is read as "entrykey.fieldkey"; settings for other entries
				// are skipped.
				String entryKeyParam = currentMetaDataKey.split("\\.")[0];
				if (!entryKey.equals(entryKeyParam)) {
					continue;
				}
				boolean isCopy = fieldSettingMap.getBoolean(copyColumnKey);
				if (!isCopy) {
					continue;
				}
				String fieldKey = currentMetaDataKey.split("\\.")[1];
				Control control = mainView.getControl(fieldKey);
				// For a date range control the start and end field keys it names are copied
				// instead of the control key itself.
				if (control instanceof DateRangeEdit) {
					String startDateFieldKey = ((DateRangeEdit) control).getStartDateFieldKey();
					String endDateFieldKey = ((DateRangeEdit) control).getEndDateFieldKey();

					// 开始日期
					Object startDateField = model.getValue(startDateFieldKey, selectRowIndex);
					model.setValue(startDateFieldKey, startDateField, index + i);
					// 结束日期
					Object endDateField = model.getValue(endDateFieldKey, selectRowIndex);
					model.setValue(endDateFieldKey, endDateField, index + i);
				} else {
					// Keys with no matching model property are skipped rather than set.
					if (model.getProperty(fieldKey) == null) {
						continue;
					}
					Object srcValue = model.getValue(fieldKey, selectRowIndex);
					model.setValue(fieldKey, srcValue, index + i);
				}
			}

            // 复制关联关系分录
            setEntryRelation(model, entryKey, index + i, entry_lk);

			newEntryRowIndex.add(index + i);
		}
		model.endInit();
		mainView.updateView(entryKey);
		// Marks the form's show parameter with entryRowOp = true after rows have been added.
		mainView.getFormShowParameter().setCustomParam("entryRowOp", true);
		return newEntryRowIndex;
	}

    /**
     * Does nothing when the source row had no link rows. Otherwise each source link row becomes a
     * new object of the same type with its stableid, sbillid and sid values, added to the new
     * row's link collection.
     */
    private void setEntryRelation(IDataModel model, String entryKey, int index, DynamicObjectCollection entry_lk) {
        if (entry_lk != null && !entry_lk.isEmpty()) {
            DynamicObject entry = model.getDataEntity().getDynamicObjectCollection(entryKey).get(index);
            // On these two bill types the link collection key gains an "inv" prefix, so X_lk
            // becomes invX_lk, matching getSrcRowRelation.
            if ("im_transinbill".equals(model.getDataEntityType().getName()) || "im_transapply".equals(model.getDataEntityType().getName())) {
                entryKey = "inv" + entryKey;
            }
            DynamicObjectCollection newEntryLk = entry
                    .getDynamicObjectCollection(entryKey + "_lk");

            for (DynamicObject entryLk : entry_lk) {
                DynamicObject newLk = new DynamicObject(entryLk.getDynamicObjectType());
                newLk.set(entryKey + "_lk_stableid", entryLk.get(entryKey + "_lk_stableid"));
                newLk.set(entryKey + "_lk_sbillid", entryLk.get(entryKey + "_lk_sbillid"));
                newLk.set(entryKey + "_lk_sid", entryLk.get(entryKey + "_lk_sid"));
                newEntryLk.add(newLk);
            }
        }
    }

    /**
     * Returns the selected row's link collection, using the same "inv" prefix rule as
     * setEntryRelation.
     */
    private DynamicObjectCollection getSrcRowRelation(int selectRowIndex, IDataModel model, String entryKey) {
        DynamicObjectCollection entrys = model.getEntryEntity(entryKey);
        DynamicObject selectedEntry = entrys.get(selectRowIndex);
        if ("im_transinbill".equals(model.getDataEntityType().getName()) || "im_transapply".equals(model.getDataEntityType().getName())) {
            entryKey = "inv" + entryKey;
        }
        return selectedEntry.getDynamicObjectCollection(entryKey + "_lk");
    }

    private void excutePlugin(String pluginName, EntryRowOpArgs args) {
        // No plugin name means no plugin step.
        if (StringUtils.isEmpty(pluginName)) {
            return;
        }
        try {
            // The class is loaded by name and built with its no-argument constructor; a missing
            // class or a failed instantiation is turned into a KDBizException naming the plugin
            // and the required interface.
            Class<?> pluginClass = Class.forName(pluginName);
            IEntryRowOpFormPlugin calQtyPlugin = (IEntryRowOpFormPlugin) pluginClass.newInstance();
            calQtyPlugin.calQtyTypeFields(args);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("插件【%s】不存在或者该插件没有实现接口【%s】", "EntryRowOp_5", "bos-ext-scmc"), pluginName, IEntryRowOpFormPlugin.class.getName()));
        }
    }

    /**
     * True only when the entry has rows, the form has a non-empty BOTP link set, the link entity
     * key exists as a property, and at least one row has a non-empty link collection under that
     * key.
     */
    private boolean isDrawByBOTP(IDataModel model, String entryKey) {
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryKey);
        int size;
        // size is assigned inside the condition and used by the row scan below.
        if (entrys == null || (size = entrys.size()) == 0) {
            return false;
        }
        // 关联字段
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(model.getDataEntityType().getName());
        if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
            return false;
        }

        // 找到分录下的关联关系分录标识，默认为 分录标识_lk
        String linkEntityKey = entryKey + "_lk";
        List<LinkSetItemElement> items = linkSet.getItems();
        for (LinkSetItemElement item : items) {
            if (entryKey.equals(item.getParentEntityKey())) {
                linkEntityKey = item.getLinkEntityKey();
                break;
            }
        }

        // 单据体分录是否存在关联关系分录
        IDataEntityProperty dataEntityProperty = model.getDataEntityType().findProperty(linkEntityKey);
        if (dataEntityProperty == null) {
            return false;
        }

        // 单据体分录上某一行是否有关联关系分录
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObjectCollection linkColl = entry.getDynamicObjectCollection(linkEntityKey);
            if (linkColl != null && linkColl.size() > 0) {
                return true;
            }
        }
        return false;
    }

}
