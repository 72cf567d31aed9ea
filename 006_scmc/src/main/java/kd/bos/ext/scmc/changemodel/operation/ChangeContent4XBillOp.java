/*
 * Opens a drawer that shows what changed between a bill and its source bill. It first rejects list
 * views, then reads the source bill id, the current bill's primary key and the source entity type
 * from the model. It looks up change-log fields for that pair and shows a tip instead when nothing
 * is found. If a drawer opened earlier is still present, no second one is opened. Otherwise it
 * records a new page id, plugin, content type and any entry mapping on the current bill's show
 * parameter, caches that parameter, and opens the "msbd_changecontent" form as a page drawer.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.servicehelper.DBServiceHelper;

public class ChangeContent4XBillOp extends FormOperate {

	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		/*
		 * 判断列表，如果是列表不支持本操作
		 */
		if (this.getView() instanceof IListView) {
			// Returning false here stops the operation before invokeOperation runs, so a list view
			// never reaches the model reads below.
			this.getView().showTipNotification(ResManager
				.loadKDString("列表不支持“更正内容”操作。", "ChangeContentOp_0", "bos-ext-scmc",new Object[]{}));
			return false;
		}
		return true;
	}

    @Override
    public OperationResult invokeOperation() {
		OperationResult result = new OperationResult();
		// 源单
		Object srcBillId = this.getView().getModel().getValue("sourcebillid");
		// 单据ID
		// pkid + pkid + entityid
		// 需要进行相应的校验和取值操作，取到后，弹出界面
		Object pkId = this.getView().getModel().getDataEntity().getPkValue();
		// 源单单据类型
		String srcEntityId = (String) this.getView().getModel().getValue("sourcebillentity");

		// All three values are needed to find the log, so a bill with no recorded source gets a
		// tip and a failed result.
		if (srcBillId == null || pkId == null || srcEntityId == null) {
			this.getView().showTipNotification(ResManager
					.loadKDString("暂时没有可以进行展示的变更内容。", "ChangeContentOp_1", "bos-ext-scmc",new Object[0]));
			result.setSuccess(false);
			return result;
		}
		// 源单存在，当前单据也存在
		// 根据源单和当前单据的ID、以及源单类型，去查询日志，直接返回Map
		Map<String, Map<String, List<String>>> logFieldsMap = ChangeLogHelper.getLogFields4XBill(srcBillId, pkId,
				srcEntityId);
		// 如果没查到日志明细，则不做任何展示
		if (logFieldsMap == null || logFieldsMap.size() == 0) {
			// The same tip is shown when the log lookup returns null or an empty map.
			this.getView().showTipNotification(ResManager
					.loadKDString("暂时没有可以进行展示的变更内容。", "ChangeContentOp_1", "bos-ext-scmc",new Object[0]));
			result.setSuccess(false);
			return result;
		}
		/*
		 * 页面里面加一个抽屉，用来存放列表
		 */
		// 抽屉ID，子页面ID
		BillShowParameter curBillShowParam = (BillShowParameter) this.getView().getFormShowParameter();
		// The page id of an earlier drawer is kept as a custom parameter on this bill's own show
		// parameter, which lets repeated clicks find it.
		String childPageId = (String)curBillShowParam.getCustomParam("contentview_pageid");
		if (StringUtils.isNotBlank(childPageId)) {
			// 再次打开，此时可能会重复点击，先判断下子窗口有没有
			IFormView childView = this.getView().getView(childPageId);
			// If a view with that id still exists, the drawer is already open, so success is
			// returned without opening another.
			if (childView != null) {
				result.setSuccess(true);
				// 已经显示了，就不再显示了
				return result;
			}
		}
		// One generated id serves both as the stored key and as the drawer's page id, so the next
		// click can find this drawer through getView.
		Long pageId = DBServiceHelper.genGlobalLongId();
		// 第一次打开界面
		curBillShowParam.setCustomParam("contentview_pageid", String.valueOf(pageId));
		// 添加插件（自定义的插件）
		curBillShowParam.setCustomParam("content_type", "xbill");
		curBillShowParam.addCustPlugin("kd.bos.ext.scmc.changemodel.plugin.ChangeContentPlugin");
		String entityId = this.getView().getModel().getDataEntityType().getName();
		DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(entityId);
		// The entry mapping is optional; when no change model or mapping exists, no
		// "XBillEntryAndOp" parameter is set.
		if (changeModel != null) {
			// 如果存在变更模型，根据变更模型取得对应当前单据及源单的分录字段对照
			// 这样再后续的对比中，源单分录寻找时可以缩小范围
			Map<String, Map<String, String>> entryAndOp = ChangeModelHelper.getXBillEntryAndOp(changeModel);
			if (entryAndOp != null) {
				// 变更方案中存放了正确的分录对应关系
				curBillShowParam.setCustomParam("XBillEntryAndOp", entryAndOp);
			}
		}
		FormShowParameter changeContentshowParam = new FormShowParameter();
		changeContentshowParam.setFormId("msbd_changecontent");
		changeContentshowParam.getOpenStyle().setShowType(ShowType.PageDrawer);
		changeContentshowParam.setPageId(String.valueOf(pageId));
		// The drawer receives the parent page id so it can reach back to this bill's view.
		changeContentshowParam.setCustomParam("parentPageId", this.getView().getPageId());
		changeContentshowParam.setCustomParam("content_type", "xbill");
		// The show parameter is cached after all the custom parameters and the plugin above were
		// set, and before the drawer opens.
		this.getView().cacheFormShowParameter();
		this.getView().showForm(changeContentshowParam);
		result.setSuccess(true);
		return result;
    }

 }
