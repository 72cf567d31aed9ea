/*
 * Checks that ThreadService routes tasks to a named pool per TaskType. A request context passed at
 * submit is expected to be visible on the pool thread. A task type with a bounded queue is
 * expected to accept more tasks over time than its queue holds, as long as earlier tasks have
 * ended.
 */
package kd.bos.ext.fi.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.context.RequestContext;

class ThreadServiceTest {

    @Test
    void tasksOfEachTypeRunOnTheirPoolWithTheRequestContextGiven() throws Exception {
        RequestContext context = new RequestContext();
        context.setUserId("42");
        // The task reads the user id through RequestContext.get() on the pool thread, so the "/42"
        // suffix shows the given context reached that thread.
        Future<String> blocked = ThreadService.submit(() -> Thread.currentThread().getName() + "/"
                + RequestContext.get().getUserId(), TaskType.GL_COMMON_ASYNC_TASK, context);
        Future<String> plain = ThreadService.submit(() -> Thread.currentThread().getName(), TaskType.ER_LOG_TASK);
        // A capacity of 1 is enough because the single executed task adds its thread name once;
        // poll waits up to 5 seconds for it.
        BlockingQueue<String> ran = new ArrayBlockingQueue<>(1);
        ThreadService.execute(() -> ran.add(Thread.currentThread().getName()), TaskType.FIBD_CHECK_ITEM_EXECUTOR_TASK);

        String blockedRun = blocked.get(5, TimeUnit.SECONDS);
        assertTrue(blockedRun.startsWith("fi-threadpool-fi.gl.common_async-") && blockedRun.endsWith("/42"), blockedRun);
        assertTrue(plain.get(5, TimeUnit.SECONDS).startsWith("fi-threadpool-fi.er.logtask-"));
        assertTrue(ran.poll(5, TimeUnit.SECONDS).startsWith("fi-threadpool-fi.bd.checkItemExecutorTask-"));
    }

    @Test
    @Timeout(60)
    void aBlockedTypeFreesItsQueuePlaceWhenATaskEnds() throws Exception {
        // fi.gl.endInitCurrent queues at most 50 tasks: 60 in a row only pass if each ended task frees its place
        List<Future<Integer>> futures = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            int n = i;
            futures.add(ThreadService.submit(() -> n, TaskType.GL_ACCOUNT_CURRENT_END_INIT));
            // Waiting on each future before the next submit keeps at most one task of this type in
            // flight at a time.
            futures.get(i).get(5, TimeUnit.SECONDS);
        }
        assertEquals(59, futures.get(59).get().intValue());
    }
}
