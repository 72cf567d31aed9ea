// Stand-in for the Kingdee platform's BackgroundTaskSubscriber: follows a background task for its client. The
// stand-in has no client to tell: running it does nothing.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;

public class BackgroundTaskSubscriber implements Runnable {

    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
    }
}
