package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;

public class ThreadService {

    private static final kd.bos.unifiedthreadpool.api.ThreadExecutorService THREAD_EXECUTOR;
    static {
        ThreadPoolStrategy threadPoolStrategy = ThreadPoolStrategyFactory.create();
        threadPoolStrategy.setMaxThreadNum(150);
        threadPoolStrategy.setMinThreadNum(50);
        threadPoolStrategy.setOverflowThreadNum(20);
        threadPoolStrategy.setThreadIdeMinutes(1L);
        for (TaskType taskType : TaskType.values()) {
            threadPoolStrategy.register(taskType.build());
        }
        THREAD_EXECUTOR = ThreadPoolFactory.create("fi", "fi-threadpool", threadPoolStrategy);
    }

    /**
     * 执行一个线程任务，不会带上OperationContext,RequestContext
     *
     * @param command  线程对象（Runnable）
     * @param taskType 线程类型
     */
    public static void execute(Runnable command, TaskType taskType) {
        execute(command, taskType, (RequestContext) null);

    }

    /**
     * 执行一个线程任务，不会带上OperationContext
     *
     * @param command        线程对象（Runnable）
     * @param taskType       线程类型
     * @param requestContext 请求上下文
     */
    public static void execute(Runnable command, TaskType taskType, RequestContext requestContext) {
        //通过taskType 获取拓展的
        execute(command, taskType, requestContext, null);

    }

    /**
     * 执行线程任务
     * @param command        线程对象（Runnable）
     * @param taskType       线程类型
     * @param requestContext 请求上下文
     * @param oc             操作上下文
     */
    public static void execute(Runnable command, TaskType taskType, RequestContext requestContext, OperationContext oc) {
        //通过taskType 获取拓展的
        ThreadExecutorService executeService = taskType.getExtStrategy().getExecuteService();
        executeService.execute(command, taskType.getName(), requestContext, oc);

    }

    /**
     * 创建一个线程并提交，不会带上OperationContext,RequestContext
     *
     * @param task     线程对象（Callable）
     * @param taskType 线程类型
     * @return 异步结果对象
     */
    public static <T> Future<T> submit(Callable<T> task, TaskType taskType) {
        return submit(task, taskType, (RequestContext) null);
    }

    /**
     * 创建一个线程并提交，不会带上OperationContext
     *
     * @param task           线程对象（Callable）
     * @param taskType       线程类型
     * @param requestContext 请求上下文
     * @return 异步结果对象
     */
    public static <T> Future<T> submit(Callable<T> task, TaskType taskType, RequestContext requestContext) {
        return submit(task, taskType, requestContext, null);
    }

    /**
     * 创建一个线程并提交
     *
     * @param task           线程对象（Callable）
     * @param taskType       线程类型
     * @param requestContext 请求上下文
     * @param oc             操作上下文
     * @return 异步结果对象
     */
    public static <T> Future<T> submit(Callable<T> task, TaskType taskType, RequestContext requestContext, OperationContext oc) {
        //通过taskType 获取拓展的
        ThreadExecutorService executeService = taskType.getExtStrategy().getExecuteService();
        return executeService.submit(task, taskType.getName(), requestContext, oc);
    }

    protected static kd.bos.unifiedthreadpool.api.ThreadExecutorService getThreadExecutor() {
        return THREAD_EXECUTOR;
    }
}
