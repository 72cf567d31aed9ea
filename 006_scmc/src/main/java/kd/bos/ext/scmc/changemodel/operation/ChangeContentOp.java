/*
 * Opens a drawer listing the latest changes recorded for the current bill, and refuses to run from
 * a list view. It looks up the latest change-log fields by primary key and entity id, and shows a
 * tip when there are none. A drawer page id stored on the bill's show parameter prevents opening a
 * second drawer while one is still present. Otherwise a new id is stored, a plugin is added, the
 * parameter is cached, and the "msbd_changecontent" form opens as a page drawer.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.servicehelper.DBServiceHelper;

public class ChangeContentOp extends FormOperate {       

	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		/*
		 * 判断列表，如果是列表不支持本操作
		 */
		if (this.getView() instanceof IListView) {
			this.getView().showTipNotification(ResManager
				.loadKDString("列表不支持“更正内容”操作。", "ChangeContentOp_0", "bos-ext-scmc",new Object[]{}));
			return false;
		}
		return true;
	}
    @Override
    public OperationResult invokeOperation() {
		OperationResult result = new OperationResult();
		// 单据ID 
		// 需要进行相应的校验和取值操作，取到后，弹出界面
		Object pkId = this.getView().getModel().getDataEntity().getPkValue();
		
		// Unlike the source-bill variant, only this bill's key and entity id are used, so no
		// source fields are read.
		Map<String, Map<String, List<String>>> logFieldsMap = ChangeLogHelper.getLastestLogFields(pkId,this.getEntityId());
		if (logFieldsMap == null || logFieldsMap.size() == 0) {
			this.getView().showTipNotification(ResManager
					.loadKDString("暂时没有可以进行展示的变更内容。", "ChangeContentOp_1", "bos-ext-scmc",new Object[0]));
			result.setSuccess(false);
			return result;
		}

		BillShowParameter curBillShowParam = (BillShowParameter) this.getView().getFormShowParameter();
		String childPageId = (String)curBillShowParam.getCustomParam("contentview_pageid");
		if (StringUtils.isNotBlank(childPageId)) {
			// 再次打开，此时可能会重复点击，先判断下子窗口有没有
			IFormView childView = this.getView().getView(childPageId);
			// An existing child view means the drawer is still open, so success is returned
			// without opening another.
			if (childView != null) {
				result.setSuccess(true);
				// 已经显示了，就不再显示了
				return result;
			}
		}
		// The generated id is saved on the bill and used as the drawer's page id, linking the two
		// for the check above.
		Long pageId = DBServiceHelper.genGlobalLongId();
		// 第一次打开界面
		curBillShowParam.setCustomParam("contentview_pageid", String.valueOf(pageId));
		// 添加插件（自定义的插件）
		curBillShowParam.addCustPlugin("kd.bos.ext.scmc.changemodel.plugin.ChangeContentPlugin");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msbd_changecontent");
		showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
		showParameter.setPageId(String.valueOf(pageId));
		// 设置父页面ID
		showParameter.setCustomParam("parentPageId",this.getView().getPageId());
		// The cached parameter carries the new page id and plugin, so a later click can detect the
		// open drawer.
		this.getView().cacheFormShowParameter();
		this.getView().showForm(showParameter);
		result.setSuccess(true);
		return result;
    }

 }
