/*
 * Edits an operation's custom parameter, stored as JSON with the single key "isneedpwd".
 * showParameter copies the stored value into the model field of the same name. returnParameter
 * writes the model's current value back as a one-entry JSON map.
 */
package kd.bos.ext.tmc.plugin;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class CommitToBeCusPlugin extends CustOpParameterPlugin {

    @Override
    protected void showParameter(CustOperationParameter v) {
        String paramValue = v.getParameter();
        // A blank parameter leaves the field at its form default.
        if (StringUtils.isNotBlank(paramValue)) {
            Map<String,Object> mapParam = (Map<String,Object>)SerializationUtils.fromJsonString(paramValue, Map.class);
            getModel().setValue("isneedpwd",mapParam.get("isneedpwd"));

        }
    }

    @Override
    protected void returnParameter(CustOperationParameter v) {
        Map<String,Object> mapParam =  Collections.singletonMap("isneedpwd", getModel().getValue("isneedpwd"));
        String paramValue = SerializationUtils.toJsonString(mapParam);
        v.setParameter(paramValue);
    }
}
