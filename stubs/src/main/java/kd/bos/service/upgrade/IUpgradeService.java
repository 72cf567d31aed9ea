// Stand-in for the Kingdee platform's IUpgradeService: the upgrader calls it after it ran an app's SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
