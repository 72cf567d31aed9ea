/*
 * Runs the standard entity operation, then sends the ids of the bills that succeeded to the fi/ai
 * dispatch service method buildXLAAndGL, together with the entity type and the preview page id, to
 * build the journal entries for preview.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 预览分录操作
 */
public class PreviewAcctJEService extends EntityOperateService {

    @Override
    public OperationResult excute(Object[] ids) throws Exception {
        OperationResult sr = super.excute(ids);
        List<Object> succids = sr.getSuccessPkIds();
        // If nothing succeeded, the base result is returned and the remote service is not called.
        if (succids.isEmpty()) {
            return sr;
        }
        Set<Long> billIds = new HashSet<>();
        // When errors or validation messages exist, only the successful ids are sent; otherwise
        // every requested id is sent.
        if (!sr.getAllErrorOrValidateInfo().isEmpty()) {
            List<Object> succes = sr.getSuccessPkIds();
            for (Object suid : succes) {
                billIds.add(Long.valueOf(suid.toString()));
            }
        } else {
            for (Object id : ids) {
                billIds.add(Long.valueOf(id.toString()));
            }
        }
        // The preview page id from the operation options is passed as a one-key JSON map.
        String paramStr = SerializationUtils.toJsonString(Collections.singletonMap("previewpageid", getOption().getVariableValue("previewpageid")));
        DispatchServiceHelper.invokeBizService("fi", "ai", "IBuildXLAAndGLService", "buildXLAAndGL",
                new Object[] { getOperationContext().getEntityTypeId(), billIds, paramStr });
        return super.createOperationResult();
    }

    /**
     * Empty override, so no work is done on the loaded objects here.
     */
    protected void executeOperate(DynamicObject[] dynamicObjects) {
    }

}
