/*
 * After the upgrade SQL runs, this sets the organization columns of preset rows to the root
 * organization id. For each configured table it builds a SET clause that assigns the root id to
 * every org field and an IN list of the row ids, then runs the update on that table's database
 * route. The table list must be set through the setter before the upgrade call, and subclasses can
 * override getPKName to change the key column.
 */
package kd.bos.ext.ssc.upgrade;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @description: 升级转换组织字段值抽象类
 */
public abstract class AbstractUpgradeOrgServiceImpl implements IUpgradeService {
    /**
     * 需要转换组织字段的表的信息
     */
    private List<UpgradeOrgInfo> upgradeOrgInfoList;

    /**
     * Filled in order with the table, the SET clause, the key column and the comma-joined ids,
     * e.g. "update t_x set forgid=1 where fid in (5,6)".
     */
    private static final String UPDATE_SQL = "update %1s set %2s where %3s in (%4s)";
    /**
     * 默认的主键名称
     */
    private static final String PKNAME_DEFAULT = "fid";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // A null or empty list ends with success and touches no database.
        if (upgradeOrgInfoList == null || upgradeOrgInfoList.isEmpty()) {
            upgradeResult.setSuccess(true);
            upgradeResult.setLog("update org service is success,no table need update.");
            return upgradeResult;
        }

        // Fetched once and reused for every table.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        for (UpgradeOrgInfo tableInfo : upgradeOrgInfoList) {
            String dbRoute = tableInfo.getDbRoute();
            String tableName = tableInfo.getTable();
            // 转换组织字段的列名
            Set<String> orgFields = tableInfo.getOrgFields();
            // 拼接 修改的字段与修改后的值的sql串
            String upSetStr = buildFieldValueSql(orgFields, rootOrgId);
            // 预置数据的pk
            Set<Long> dataIds = tableInfo.getDataIds();
            // 主键名称
            String pkName = getPKName(tableInfo);
            // 拼接完整的 update sql串
            String updateSql = String.format(UPDATE_SQL, tableName, upSetStr, pkName,
                    StringUtils.join(dataIds.toArray(), ','));

            // Success is reported only after every table's update has run without throwing.
            DB.execute(DBRoute.of(dbRoute), updateSql);
        }
        upgradeResult.setSuccess(true);
        upgradeResult.setLog("update org field value to rootOrg of preset data is success.");
        return upgradeResult;
    }

    public List<UpgradeOrgInfo> getUpgradeOrgInfoList() {
        return upgradeOrgInfoList;
    }

    public void setUpgradeOrgInfoList(List<UpgradeOrgInfo> upgradeOrgInfoList) {
        this.upgradeOrgInfoList = upgradeOrgInfoList;
    }

    private String buildFieldValueSql(Set<String> fields, long value) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            sb.append(field);
            sb.append("=").append(value).append(',');
        }
        String sql = sb.toString();
        // Drops the trailing comma: fields {forgid, fuseorg} with value 1 give
        // "forgid=1,fuseorg=1".
        return sql.substring(0, sql.length() - 1);
    }

    /**
     * Subclasses override this for tables whose key column is not "fid".
     */
    protected String getPKName(UpgradeOrgInfo tableInfo) {
        return PKNAME_DEFAULT;
    }
}
