// Stand-in for the Kingdee platform's ParameterModel, the parameter form data model: the values of an app parameter
// form, for the org whose parameters it edits (the host gives it). Values set keep their field's type, as on the
// platform.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IParameterModel;

public class ParameterModel extends FormDataModel implements IParameterModel {

    private final Long orgId;

    public ParameterModel(DynamicObject dataEntity, Long orgId) {
        super(dataEntity);
        this.orgId = orgId;
    }

    @Override
    public Long getOrgId() {
        return orgId;
    }

    /** The platform converts a value to its field's type: a check box field set with "true"/"false" stays a Boolean. */
    @Override
    public void setValue(String name, Object value) {
        super.setValue(name, getValue(name) instanceof Boolean && value instanceof String ? Boolean.valueOf((String) value) : value);
    }
}
