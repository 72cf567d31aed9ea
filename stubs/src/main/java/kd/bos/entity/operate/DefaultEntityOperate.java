// Stand-in for the Kingdee platform's DefaultEntityOperate: a client entity operation. The host gives it its
// view, entity and operation metadata and calls invoke: beforeInvokeOperation, then (when it goes on) the
// operation service of the bill (invokeOperation: callBillOperationService), afterInvokeOperation, the success
// message when isShowMessage says so, and invokeNextOperation.
package kd.bos.entity.operate;

import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.list.IListView;
import kd.bos.form.ConfirmTypes;
import kd.bos.entity.datamodel.ListSelectedRow;
import java.util.List;
import java.util.ArrayList;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.service.operation.OperationServiceImpl;

public class DefaultEntityOperate extends FormOperate {

    private OperateOption option = OperateOption.create();

    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    /** The rows selected in the list the operation runs from (the host's, setListSelectedData). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The host runs the operation (invoke), then the success message when isShowMessage says so, and the next one. */
    @Override
    public OperationResult invoke() {
        OperationResult opResult = super.invoke();
        if (opResult != null) {
            afterOperationClose(opResult);
        }
        invokeNextOperation(opResult);
        return opResult;
    }

    /** The operation's own work: the operation service of the bill. */
    @Override
    protected OperationResult invokeOperation() {
        return callBillOperationService();
    }

    /** The server operation on the form's bill; from a list, on the bills selected in it. */
    protected OperationResult callBillOperationService() {
        if (getView() instanceof IListView) {
            List<Object> ids = new ArrayList<>();
            for (ListSelectedRow row : ((IListView) getView()).getSelectedRows()) {
                ids.add(row.getPrimaryKeyValue());
            }
            return OperationServiceHelper.executeOperate(getOperateKey(), getEntityId(), ids.toArray(), getOption());
        }
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        return new OperationServiceImpl().localInvokeOperation(getOperateKey(), new DynamicObject[]{dataEntity},
                getOption());
    }

    protected boolean isShowMessage(OperationResult opResult) {
        return opResult.isShowMessage();
    }

    protected void invokeNextOperation(OperationResult opResult) {
    }

    private String operateKey;

    private ConfirmTypes confirmTypes;

    @Override
    public String getOperateKey() {
        return operateKey != null ? operateKey : super.getOperateKey();
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ConfirmTypes getConfirmTypes() {
        return confirmTypes;
    }

    public void setConfirmTypes(ConfirmTypes confirmTypes) {
        this.confirmTypes = confirmTypes;
    }

    /** Called when the operation ends, with its result: the success message when isShowMessage says so. */
    protected void afterOperationClose(OperationResult result) {
        if (result.isSuccess() && isShowMessage(result)) {
            showSuccessMessage();
        }
    }

    protected void showSuccessMessage() {
        getView().showSuccessNotification("操作成功");
    }
}
