/*
 * Opens a modal report form showing the project budget for one bill of the current entity. Before
 * the operation runs, a list view must have exactly one selected row. Afterwards the bill's
 * primary key is taken from that row in a list, or from the bill open in a card form. The bill is
 * reloaded with the entity's full type, serialized, and passed with the entity number as custom
 * parameters to the report form.
 */
package kd.bos.ext.pmgt.operation;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/*
 * 查看项目预算操作插件
 */
public class QueryProjectBudgetOp extends FormOperate {

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        super.beforeInvokeOperation(result);
        if (this.getView() instanceof IListView) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // A null selection, an empty one or several rows show a tip and return false, refusing
            // the operation; views that are not lists skip this check.
            if (selectedRows == null || selectedRows.size() != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只能选择一张单据。", "QueryProjectBudgetOp_0", "bos-ext-fi", new Object[0]));
                return false;
            }

        }

        return true;
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        String formId = "pmbs_projectbudgetview";
        ReportShowParameter showParameter = new ReportShowParameter();

        showParameter.setFormId(formId);

        HashMap<String, Object> params = new HashMap<>();
        params.put("entityNumber", this.getEntityId());
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(getEntityId());
        // In a list view, get(0) relies on the single-row check above; in any other view the key
        // comes from the data entity of the open form.
        Object pkValue = this.getView() instanceof IListView
                ? ((IListView) this.getView()).getSelectedRows().get(0).getPrimaryKeyValue()
                : this.getView().getModel().getDataEntity().getPkValue();
        DynamicObject dataEntity = BusinessDataServiceHelper
                .loadSingle(pkValue, dt);
        // The bill is serialized as a one-element array with its own type, so the report form can
        // rebuild it from the custom parameters.
        params.put("dataEntity", DynamicObjectSerializeUtil.serialize(new Object[] {dataEntity}, dt));
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

}
