/*
 * Runs an electronic signing operation on one bill by passing it to a remote business service. At
 * initialize, the operation's JSON parameter is parsed into settings. Both phases then use those
 * settings. beforeInvokeOperation rejects list selections of more than one row and asks the
 * service's beforeInvoke to validate. invokeOperation then calls doInvoke and, for signop "B" with
 * displaytype "A", opens the returned page. Both phases find the bill through getCurrentBill.
 */
package kd.bos.ext.scmc.operation.elecsign;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 操作：电子签署插件
 */
public class ElectronicSignOp extends DefaultEntityOperate {

	/**
	 * Holds the parsed parameter; it stays an empty map when the parameter is blank, so a later
	 * lookup of "settingparam" yields null.
	 */
	private Map<String, Object> mapParam = new HashMap<>();

	@Override
	public void initialize(Map<String, Object> initParams) {
		super.initialize(initParams);
		Map<String, Object> custParamObj = (Map<String, Object>) initParams.get("parameter");
		String paramValue = (String) custParamObj.get("parameter");
		if (!StringUtils.isBlank(paramValue)) {
			this.mapParam = (Map<String, Object>) SerializationUtils.fromJsonString(paramValue, Map.class);
		}
	}

	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		super.beforeInvokeOperation(result);
		if (!result.isSuccess()) {
			return false;
		}

		// May be null when nothing was configured; the null check below then sends only the bill.
		HashMap<String, String> map = (HashMap<String, String>) this.mapParam.get("settingparam");

		// 如果是列表不支持批量操作
		IFormView view = getView();
		if (view instanceof ListView) {
			ListSelectedRowCollection selectedData = getListSelectedData();
			Object[] pks = selectedData.getPrimaryKeyValues();
			// Only selections of more than one row are rejected here; a single row goes on to
			// getCurrentBill, which reads the first key.
			if (pks.length > 1) {
				result.setSuccess(false);
				result.setMessage(ResManager.loadKDString("不支持批量操作。", "ElectronicSignOp_0", "bos-ext-scmc"));
				getView().showTipNotification(result.getMessage());
				return false;
			}
		}

		// 获取要签章的单据
		DynamicObject bill = getCurrentBill();
		HashMap<String, Object> params = new HashMap<>();
		if (map != null) {
			params.putAll(map);
		}
		params.put("bill", bill);

		// 调用电子签章，执行签章前校验
		result = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm",
				"mscon", "ElectronicSignService4Bos", "beforeInvoke", new Object[] {params});
		// The service's result replaces the incoming one, so its success flag alone decides
		// whether the operation goes on.
		if (!result.isSuccess()) {
			getView().showTipNotification(result.getMessage());
			return false;
		}

		return true;
	}

	@Override
	public OperationResult invokeOperation() {
		// Defaults to an empty map so the putAll and get calls below work when no settings exist.
		HashMap<String, String> map = (HashMap<String, String>) this.mapParam.getOrDefault("settingparam", new HashMap<>());
		// 获取要签章的单据
		DynamicObject bill = getCurrentBill();
		HashMap<String, Object> param = new HashMap<>();
		param.putAll(map);
		param.put("bill", bill);
		param.put("variable", getOption().getVariables());

		// 执行签章
		OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm",
				"mscon", "ElectronicSignService4Bos", "doInvoke", new Object[] {param});
		String signop = map.get("signop");
		// 签章方式为B且展示方式为A时，打开返回的签章页面
		if ("B".equals(signop) && result.isSuccess() && "A".equals(map.get("displaytype"))) {
			// In this mode the message field carries the signing page URL, so it is opened and the
			// message itself is hidden.
			String handSignUrl = result.getMessage();
			getView().openUrl(handSignUrl);
			result.setShowMessage(false);
		}

		return result;
	}

	/**
	 * 获取单据
	 * 
	 * @return DynamicObject
	 */
	private DynamicObject getCurrentBill() {
		IDataModel model = getView().getModel();
		IFormView view = getView();
		DynamicObject bill = null;
		if (view instanceof IListView) {
			ListSelectedRowCollection selectedData = getListSelectedData();
			Object pkValue = selectedData.getPrimaryKeyValues()[0];
			if (pkValue != null) {
				bill = BusinessDataServiceHelper.loadSingle(pkValue, this.getEntityId());
			}
		} else if (view instanceof IBillView) {
			bill = model.getDataEntity();
		}
		// Stays null when the view is neither a list nor a bill view, or when the selected key is
		// null.
		return bill;
	}
}
