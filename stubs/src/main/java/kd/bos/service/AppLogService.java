// The stand-in's operation log (not a platform class): ILogService keeping the lines in memory for the host.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class AppLogService implements ILogService {

    public static final AppLogService INSTANCE = new AppLogService();

    private final List<AppLogInfo> logs = new CopyOnWriteArrayList<>();

    @Override
    public void addBatchLog(List<AppLogInfo> logInfos) {
        logs.addAll(logInfos);
    }

    /** The lines logged so far, oldest first. */
    public List<AppLogInfo> getLogs() {
        return new ArrayList<>(logs);
    }

    public void clear() {
        logs.clear();
    }
}
