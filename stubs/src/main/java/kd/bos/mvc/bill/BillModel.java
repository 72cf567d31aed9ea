// Stand-in for the Kingdee platform's BillModel: the data model of a bill form, the bill loaded from the store
// by its primary key (a new bill when there is none).
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel extends FormDataModel implements IBillModel {

    private final String entityId;

    public BillModel(String entityId, Object pkValue) {
        super(BusinessDataServiceHelper.newDynamicObject(entityId));
        this.entityId = entityId;
        if (pkValue != null) {
            load(pkValue);
        }
    }

    @Override
    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }

    /** Loads the stored bill of the primary key. */
    public void load(Object pkValue) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkValue, entityId, null);
        if (bill != null) {
            setDataEntity(bill);
        }
    }
}
