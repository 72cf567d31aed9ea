/*
 * Finds the one bill the user acts on, either the bill open in the form or the single selected
 * list row, and loads it by primary key. It then asks the ccm CreditService "queryBalance" method
 * for that bill's balances and opens the ccm_showbalance form as a modal dialog, passing the
 * returned list along. If more than one list row is selected, the operation fails with a message
 * and no balance is queried.
 */
package kd.bos.ext.scmc.creditcontrol.operation;

import java.util.List;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class QueryCreditBalanceOp extends DefaultEntityOperate {

	@SuppressWarnings("unchecked")
	@Override
	public OperationResult invokeOperation() {
		IFormView formView = getView();
		OperationResult operationResult = new OperationResult();
		Object pk = null;
		if (formView instanceof IBillView) {
			pk = formView.getModel().getDataEntity().getPkValue();
		} else if (formView instanceof IListView) {
			ListSelectedRowCollection listSelectedData = getListSelectedData();
			// Only a single row can be queried; two or more selected rows mark the result
			// unsuccessful and return before any load.
			if (listSelectedData.size() > 1) {
				String message = ResManager.loadKDString("请选择一条记录进行查询。",
						"QueryCreditBalanceOp_0", "bos-ext-scmc");
				operationResult.setSuccess(false);
				operationResult.setMessage(message);
				return operationResult;
			}
			pk = listSelectedData.get(0).getPrimaryKeyValue();
		}

		// If the view is neither a bill view nor a list view, pk stays null, and the result is
		// returned without querying or opening a form.
		if (pk != null) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
			List<Object> results = (List<Object>) DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
					"queryBalance", new Object[] { bill });
			FormShowParameter formShow = new FormShowParameter();
			formShow.setFormId("ccm_showbalance");
			// The service's list goes unchanged to the balance form under the custom parameter key
			// "param".
			formShow.setCustomParam("param", results);
			formShow.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(formShow);
		}
		return operationResult;
	}
}
