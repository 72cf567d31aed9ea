package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public interface ThreadExecutorService {
    /**
     * 执行一个线程任务
     *
     * @param command        线程对象（Runnable）
     * @param name           线程名称
     * @param requestContext 请求上下文
     * @param oc             操作上下文
     */
    void execute(Runnable command, String name, RequestContext requestContext, OperationContext oc);

    /**
     * 创建一个线程并提交
     *
     * @param task           线程对象（Callable）
     * @param name           线程名称
     * @param requestContext 请求上下文
     * @param oc             操作上下文
     * @return 异步结果对象
     */
    <T> Future<T> submit(Callable<T> task, String name, RequestContext requestContext, OperationContext oc);

}
