/*
 * Runs the base entity operation and, when it succeeds, gathers the affected bill primary keys
 * into idSet. It then opens the modal form "fcs_billversion_change", passing the entity id and
 * those keys as JSON. invokeOperation must run before afterInvokeOperation, because the form is
 * built from the keys filled in there. A bill view adds its one key, and a list view adds the key
 * of every selected row.
 */
package kd.bos.ext.tmc.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;

/**
* @Description 重构版单据批量异动(单据列表及单据界面)
*/
public class BillVersionBatchChange extends DefaultEntityOperate {

    /**
     * Filled by invokeOperation and read by afterInvokeOperation. Because it is a set, a key that
     * appears twice is kept only once.
     */
    private final Set<Object> idSet = new HashSet<>(16);

    @Override
    public OperationResult invokeOperation() {
    	OperationResult operationResult = super.invokeOperation();
        boolean success = operationResult.isSuccess();
        if (success) {
            // 操作成功，记录需要异动的单据id
        	operationResult.setShowMessage(false);
            if(getView() instanceof IBillView) {
                Object pkValue = getView().getModel().getDataEntity().getPkValue();
                idSet.add(pkValue);
            }
            if(getView() instanceof IListView) {
                IListView listView = (IListView) getView();
                Set<Object> collect = listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                idSet.addAll(collect);

            }
        }
        return operationResult;
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        boolean success = opResult.isSuccess();
        if (success) {
            FormShowParameter showParameter = new FormShowParameter();
            HashMap<String, Object> params = new HashMap<>();
            showParameter.setFormId("fcs_billversion_change");
            showParameter.setCustomParams(params);
            showParameter.setCustomParam("entityname", getEntityId());
            // The keys reach the change form only as this JSON string under "idsetstr", next to
            // the entity id under "entityname".
            showParameter.setCustomParam("idsetstr", SerializationUtils.toJsonString(idSet));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }

    }
}
