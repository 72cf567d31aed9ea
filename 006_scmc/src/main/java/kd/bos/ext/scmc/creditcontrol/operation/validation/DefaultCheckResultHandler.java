/*
 * A deprecated handler that maps credit check results onto bills by bill number. A failed result
 * whose "billno" matches a bill's "billno" becomes a warning on that bill if its messageType is
 * "warning", and an error otherwise.
 */
package kd.bos.ext.scmc.creditcontrol.operation.validation;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

@Deprecated
public class DefaultCheckResultHandler implements CheckResultHandler {

    @Override
    public void handle(List<Map<String, Object>> results, ExtendedDataEntity[] dataEntities, CheckCreditValidator validator) {

        for (ExtendedDataEntity dt : dataEntities) {
            String billno = dt.getDataEntity().getString("billno");
            // Every result is checked against every bill, so one bill can collect several warnings
            // and errors. Results with no matching bill number are ignored.
            for (Map<String, Object> result : results) {
                Boolean success = (Boolean) result.get("success");
                if (!success && billno.equals(result.get("billno"))) {
                    if ("warning".equals(result.get("messageType"))) {
                        // 预警
                        validator.addWarningMessage(dt, (String) result.get("message"));
                    } else {
                        // 拦截
                        validator.addErrorMessage(dt, (String) result.get("message"));
                    }
                }
            }
        }
    }

}
