// Stand-in for the Kingdee platform's ThreadExecutorService of the unified thread pool: runs tasks of a
// registered task type with the request and operation context given.
package kd.bos.unifiedthreadpool.api;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public interface ThreadExecutorService {

    void execute(Runnable command, String taskType, RequestContext requestContext, OperationContext oc);

    <T> Future<T> submit(Callable<T> task, String taskType, RequestContext requestContext, OperationContext oc);
}
