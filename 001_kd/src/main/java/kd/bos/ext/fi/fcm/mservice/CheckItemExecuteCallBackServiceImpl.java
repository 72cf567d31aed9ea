/*
 * Serves as a string-in, string-out entry point for running close-period check items: a JSON
 * parameter string is parsed into CheckItemExecutionParam, handed to the shared
 * ClosePeriodCheckExecutor instance, and the CheckExecutionResult is serialized back to JSON.
 */
package kd.bos.ext.fi.fcm.mservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class CheckItemExecuteCallBackServiceImpl {
    private static final Log LOG = LogFactory.getLog(CheckItemExecuteCallBackServiceImpl.class);

    public String executeCheckItems(String param){
        try {
            LOG.info("execute_check_items with param:" + param);
            // Empty input short-circuits to a null reply, so the executor is never invoked and
            // callers must handle null rather than an empty result.
            if(StringUtils.isEmpty(param)){
                return null;
            }
            // 执行
            CheckItemExecutionParam executionParam = JSONUtils.cast(param, CheckItemExecutionParam.class);
            CheckExecutionResult executionResult = ClosePeriodCheckExecutor.instance.execute(executionParam);
            LOG.info("execute_check_items result: " + JSONUtils.toString(executionResult));
            return JSONUtils.toString(executionResult);
        } catch (Exception e) {
            // Any exception from parsing, execution or serialization is logged with its stack
            // trace, then rethrown as KDBizException carrying only the localized message text.
            String msg = String.format(ResManager.loadKDString("结账检查项执行微服务异常: %s", "CheckItemExecuteCallBackServiceImpl_0", "bos-ext-fi"), e.getMessage() );
            LOG.error(msg, e);
            throw new KDBizException(msg);
        }
    }
}
