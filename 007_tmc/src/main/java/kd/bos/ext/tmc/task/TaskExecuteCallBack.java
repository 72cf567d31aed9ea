/*
 * Refreshes the parent view when a child form closes. Then, if the returned task info's data holds
 * a "beginexception" list, each message in it is shown as a tip notification.
 */
package kd.bos.ext.tmc.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;

public class TaskExecuteCallBack implements ICloseCallBack {

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The refresh runs first, so it happens even when no task info or data is returned.
        event.getView().invokeOperation("refresh");
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        String taskInfoJson = returnData.get("taskinfo");
        if (EmptyUtil.isEmpty(taskInfoJson)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoJson, TaskInfo.class);
        String strData = taskInfo.getData();
        if (EmptyUtil.isEmpty(strData)) {
            return;
        }
        Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        // Only the "beginexception" key is read; any other keys in the data are ignored.
        if (data.containsKey("beginexception")) {
            List<String> errorInfo = (List) data.get("beginexception");
            errorInfo.forEach((message) -> {
                event.getView().showTipNotification(message);
            });
        }
    }
}
