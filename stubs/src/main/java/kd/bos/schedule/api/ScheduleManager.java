// Stand-in for the Kingdee platform's ScheduleManager: the schedules of the schedule service. The stand-in keeps
// the ids of the schedules disabled through it (isDisabled).
package kd.bos.schedule.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduleManager {

    private final Set<String> disabled = ConcurrentHashMap.newKeySet();

    public void disableSchedule(String scheduleId) {
        disabled.add(scheduleId);
    }

    public boolean isDisabled(String scheduleId) {
        return disabled.contains(scheduleId);
    }
}
