/*
 * Runs a correction (revise) operation on a single bill, started from either a list view or the
 * bill form itself. invokeOperation only opens an OK/Cancel confirm and hands back the shared
 * operationResult before the user answers; the real work starts in confirmCallBack, which picks a
 * path by view type. Both paths run the same core checks in the same order: a revise scheme
 * exists, it has revisable fields, the change status is neither B nor B2, and the mutex lock is
 * taken. The first failed check shows a tip and marks operationResult as failed. On success, the
 * list path opens the bill in a new tab in edit status with a revise marker, while the bill path
 * switches the open form into revise display in place.
 */
package kd.bos.ext.scmc.changemodel.operation;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.ext.scmc.changemodel.helper.ChangeDisplayHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表和单据的更正，在这里统一处理就可以了
 */
public class ReviseOp extends FormOperate implements IConfirmCallBack {

	/**
	 * One result object shared by invokeOperation and both paths; the paths only ever set it to
	 * failure, so success means it keeps its constructed state.
	 */
	private OperationResult operationResult = new OperationResult();

    @Override
    public OperationResult invokeOperation() {
    	// The callback id is the class name, and confirmCallBack compares against this same id, so
    	// other confirm dialogs closed on the view are ignored.
    	ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(this.getClass().getName(), this);
    	this.getView().showConfirm(ResManager.loadKDString("是否确认对当前单据进行更正？",  "ReviseOp_9", "bos-ext-scmc", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
    	return operationResult;
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		MessageBoxResult result = e.getResult();
		String callBackId = e.getCallBackId();
		// Proceeds only for this class's dialog and only when the result is Yes; any other result
		// does nothing.
		if (this.getClass().getName().equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				// A list view revises its selected row by opening it in a new tab; any other view
				// is treated as the bill form and revised in place.
				if(this.getView() instanceof IListView) {
					invokeListOperation();
				}else {
					invokeBillOperation();
				}
			}
		}
	}

     private void invokeListOperation() {
    	 BillList list = (BillList) this.getView().getControl("billlistap");
 		ListSelectedRowCollection selectedRows = list.getSelectedRows();
 		if (selectedRows == null) {
 			this.getView().showTipNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！", "ReviseOp_0", "bos-ext-scmc",new Object[0]));
 			operationResult.setSuccess(false);
 		} else {
 			String entityId = ((IListView)this.getView()).getBillFormId();
 			Object[] pks = selectedRows.getPrimaryKeyValues();
 			// A null collection and an empty selection both get the same "nothing selected" tip.
 			if (pks.length <= 0) {
 				this.getView().showTipNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！", "ReviseOp_0", "bos-ext-scmc",new Object[0]));
 				operationResult.setSuccess(false);
 				return;
 			}
 			// Exactly one row is allowed; selecting two fails here rather than revising just the
 			// first.
 			if (pks.length > 1) {
 				this.getView().showTipNotification(ResManager.loadKDString("不支持批量更正，请重新选择数据。", "ReviseOp_1", "bos-ext-scmc",new Object[0]));
 				operationResult.setSuccess(false);
 				return;
 			}
 			// Checks the database again because the row may have been deleted after the list was
 			// loaded.
 			if (!QueryServiceHelper.exists(entityId, pks[0])) {
 				this.getView().showTipNotification(ResManager.loadKDString("数据已经不存在，可能被其他人删除了。", "ReviseOp_2", "bos-ext-scmc",new Object[0]));
 				operationResult.setSuccess(false);
 				return;
 			}
 			// The key is cast to Long, so a non-Long primary key would throw ClassCastException
 			// here.
 			Boolean isCanRevise = ChangeModelHelper.isBillCanRevise(entityId, (Long) pks[0]);
 			if (!Boolean.TRUE.equals(isCanRevise)) {
 				this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的变更方案，无法进行更正。", "ReviseOp_3", "bos-ext-scmc",new Object[0]));
 				operationResult.setSuccess(false);
 				return;
 			}
 			// 查询下是否有可变更的内容，没有的话，不允许更正。
 			Set<String> canReviseFields = ChangeModelHelper
 					.getCanReviseFields(entityId);
 			if (canReviseFields == null || canReviseFields.size() == 0) {
 				this.getView().showTipNotification(ResManager.loadKDString("变更方案中不存在可更正的字段，无法进行更正。", "ReviseOp_4", "bos-ext-scmc",new Object[0]));
 				operationResult.setSuccess(false);
 				return;
 			}
 			String changeStatus = ChangeLogHelper.getChangeStatus(entityId, pks[0]);
 			// Status B means a change is in progress and B2 means a correction was already
 			// submitted; any other status, including null, continues.
 			if ("B".equals(changeStatus)) {
 				// 已经在变更中了
 				this.getView().showTipNotification(ResManager.loadKDString("单据已在变更中，不允许进行更正。", "ReviseOp_7", "bos-ext-scmc",new Object[0]));
 				operationResult.setSuccess(false);
 				return;
 			}
 			
 			if ("B2".equals(changeStatus)) {
 				// 已经更正提交了
 				this.getView().showTipNotification(ResManager.loadKDString("单据已更正提交，不允许进行更正。", "ReviseOp_8", "bos-ext-scmc",new Object[0]));
 				operationResult.setSuccess(false);
 				return;
 			}
 			// Uses the bill number of the first row, which is the only row after the count check.
 			String billNo = selectedRows.get(0).getBillNo();
 			// 判单是否锁定
 			MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(pks[0]), billNo,
 					"default_netctrl", entityId, this.getOperateKey(), true, null);
 			// MutexHelper.require fills errorMsg when the lock on this key and operate key cannot
 			// be taken, and that text is shown unchanged.
 			StringBuilder errorMsg = new StringBuilder();
 			boolean isMutexLocked = MutexHelper
 					.require(this.getView(), lockInfo, errorMsg);
 			if (!isMutexLocked) {
 				this.getView().showTipNotification(errorMsg.toString());
 				operationResult.setSuccess(false);
 				return;
 			}

 			// Lock is held, so the bill is opened in its own main tab in edit status.
 			BillShowParameter billShowParameter = new BillShowParameter();
 			billShowParameter.setFormId(entityId);
 			billShowParameter.setPkId(pks[0]);
			// 设置单据显示类型
			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// 设置单据显示状态,新增态，编辑态，查看态
			billShowParameter.setStatus(OperationStatus.EDIT);
			// 设置为更正
			billShowParameter.setCustomParam("opkey"+pks[0], "revise");
			// 添加插件
			billShowParameter.addCustPlugin("kd.bos.ext.scmc.changemodel.plugin.ReviseFormPlugin");
			// 用于标识当前是更正状态
 			this.getView().getPageCache().put("isRevise"+pks[0], "true");
 			// The custom param key and cache key both end in the pk; for pk 1001 they are
 			// "opkey1001" and "isRevise1001", so markers for different bills opened from one list
 			// stay separate.
 			this.getView().showForm(billShowParameter);
 		}
     }

	private void invokeBillOperation() {
		IDataModel model = this.getView().getModel();
        // These two early returns show no tip and leave operationResult untouched.
        if (!(model instanceof IBillModel)) {
            return;
        }
        IFormController formController = this.getView().getService(IFormController.class);
        if (formController == null) {
            return ;
        }
		String entityId = this.getView().getFormShowParameter().getFormId();
		MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
		// 单据编号
		String billNo = "";
		// 单据ID
		Object pkId = ((IBillModel) this.getView().getModel()).getPKValue();
		BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
		IValidatorHanlder pkProp = (IValidatorHanlder)this.getView().getModel().getDataEntityType().getPrimaryKey();
		// Rejects a bill that is in add-new status, or whose pk the key property's value
		// comparator matches; either case shows the add-new tip.
		if(billShowParameter.getBillStatus() == BillOperationStatus.ADDNEW || pkProp.getValueComparator().compareValue(pkId)) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许在新增状态下执行更正操作。", "ReviseOp_5", "bos-ext-scmc",new Object[0]));
			operationResult.setSuccess(false);
			return;
		}
		Boolean isCanRevise = ChangeModelHelper.isBillCanRevise(entityId, (Long) pkId);
		if (!Boolean.TRUE.equals(isCanRevise)) {
			this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的变更方案，无法进行更正。", "ReviseOp_3", "bos-ext-scmc",new Object[0]));
			operationResult.setSuccess(false);
			return;
		}
		Set<String> canReviseFields = ChangeModelHelper
				.getCanReviseFields(entityId);
		if (canReviseFields == null || canReviseFields.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("变更方案中不存在可更正的字段，无法进行更正。", "ReviseOp_4", "bos-ext-scmc",new Object[0]));
			operationResult.setSuccess(false);
			return;
		}
		
		// 查询当前单据是否在变更中
		String changeStatus = ChangeLogHelper.getChangeStatus(entityId, pkId);
		if ("B".equals(changeStatus)) {
			// 已经在变更中了
			this.getView().showTipNotification(ResManager.loadKDString("单据已在变更中，不允许进行更正。", "ReviseOp_7", "bos-ext-scmc",new Object[0]));
			operationResult.setSuccess(false);
			return;
		}
		if ("B2".equals(changeStatus)) {
			// 已经更正提交了
			this.getView().showTipNotification(ResManager.loadKDString("单据已更正提交，不允许进行更正。", "ReviseOp_8", "bos-ext-scmc",new Object[0]));
			operationResult.setSuccess(false);
			return;
		}
		// billNo stays "" when the entity defines no bill number field, and the lock is then built
		// with that empty number.
		if (((BillEntityType) dataEntityType).getBillNo() != null) {
			billNo = model.getDataEntity().getString(
					((BillEntityType) dataEntityType).getBillNo());
		}
		// 判单是否锁定
		MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(pkId), billNo,
				"default_netctrl", entityId, this.getOperateKey(), true, null);
		StringBuilder errorMsg = new StringBuilder();
		boolean isMutexLocked = MutexHelper
				.require(this.getView(), lockInfo, errorMsg);
		if (!isMutexLocked) {
			this.getView().showTipNotification(errorMsg.toString());
			operationResult.setSuccess(false);
			return;
		}
		// Revisable fields are made editable only after the lock is held, so a failed check leaves
		// the form display unchanged.
		ChangeDisplayHelper.setReviseDisplay(this.getView(), canReviseFields);
		Map<String, String> fieldMapping = ChangeModelHelper.getCusParaMapping(entityId);
		if (fieldMapping != null) {
			String changeStatusProp = fieldMapping.get("changestatus");
			// Writes "B1" only when the mapping names a change-status property that exists on the
			// entity; setDataChanged(false) then keeps this write from marking the form as
			// modified.
			if (changeStatusProp != null && dataEntityType.getProperty(changeStatusProp) != null) {
				this.getView().getModel().setValue(changeStatusProp, "B1");
				this.getView().getModel().setDataChanged(false);
			}
		}
		billShowParameter.addCustPlugin("kd.bos.ext.scmc.changemodel.plugin.ReviseFormPlugin");
		// 设置为更正
		billShowParameter.setCustomParam("opkey"+pkId, "revise");
		// The plugin and revise marker were added to the current show parameter, and caching it
		// keeps those changes with the form.
		this.getView().cacheFormShowParameter();
	}

 }
