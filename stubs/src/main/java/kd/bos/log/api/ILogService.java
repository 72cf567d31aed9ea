// Stand-in for the Kingdee platform's ILogService: the business operation log.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

    void addBatchLog(List<AppLogInfo> logInfos);
}
