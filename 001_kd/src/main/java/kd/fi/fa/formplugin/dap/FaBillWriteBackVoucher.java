/*
 * Writes voucher status back onto fixed-asset bills when vouchers are created or deleted, and
 * checks deletions beforehand. writeBack picks one of three paths by entity number. The three
 * listed bill types get fvoucherflag set on their own table. Financial cards are read by id, and
 * then every card row sharing each found number and org is flagged. Any other bill goes to the
 * inherited write-back only when its entity has a field aliased fhasvoucher, using the status
 * field, true/false values and fa route given by the overridden getters.
 */
package kd.fi.fa.formplugin.dap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

/**
 * ai生成凭证回写
 * 变更单、合并单、拆分单回写凭证标识；财务卡片按编号与组织回写；其余单据有 fhasvoucher 字段时按默认方式回写
 */
public class FaBillWriteBackVoucher extends AbstractDapWriteBackImpl {

    /**
     * These bill types take the C/B fvoucherflag instead of fhasvoucher, matched by exact entity
     * number.
     */
    private static final List<String> SPECIAL_BILL_NUMBER = Arrays.asList("fa_change_dept", "fa_mergebill", "fa_assetsplitbill");
    private static String FIN_BILL_NUMBER = "fa_card_fin";

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        if (SPECIAL_BILL_NUMBER.contains(billEntityNumber)) {
            // The alias is the table name put into the update, and the map's bill ids are joined
            // into the IN list, e.g. ids 11 and 12 give fid in (11,12); operations other than
            // Create and Delete change nothing.
            MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
            if (VoucherOperation.Create.equals(operation)) {
                DB.execute(getDBRoute(),
                        "update " + mt.getAlias() + " set fvoucherflag = ?  where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',') + ")", new Object[]{"C"});
            } else if (VoucherOperation.Delete.equals(operation)) {
                DB.execute(getDBRoute(),
                        "update " + mt.getAlias() + " set fvoucherflag = ?  where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',') + ")", new Object[]{"B"});

            }
        } else if (FIN_BILL_NUMBER.equals(billEntityNumber)) {
            // Only the bill ids are used on this path; the voucher values are ignored.
            Set<Long> finIdSet = billToVch.keySet();

            SqlBuilder queryFinCardSql = new SqlBuilder();
            // Number and org are fetched first so the update reaches every card row sharing them,
            // not only the ids passed in.
            queryFinCardSql.append("select fnumber,forg from t_fa_card_fin where",new Object[0]);
            queryFinCardSql.appendIn("fid",finIdSet.toArray());

            DataSet finDs = DB.queryDataSet(FaBillWriteBackVoucher.class.getName(), DBRoute.of("fa"),
                    queryFinCardSql);


            // Rows are flushed every 10000 entries, e.g. 25000 cards give batches of 10000 and
            // 10000 inside the loop and 5000 after it.
            List<Object[]> updateParams = new ArrayList<>(16);
            if (VoucherOperation.Create == operation) {
                String updateSql = "update t_fa_card_fin set fhasvoucher = '1' where fnumber = ? and forg = ?;";
                for (Row fin : finDs) {
                    String fnumber = fin.getString("fnumber");
                    long orgId = fin.getLong("forg");
                    Object[] param = new Object[]{fnumber, orgId};
                    updateParams.add(param);
                    if (updateParams.size() >= 10000) {
                        DB.executeBatch(DBRoute.of("fa"), updateSql, updateParams);
                        updateParams.clear();
                    }
                }
                if ((updateParams.size() > 0)) {
                    DB.executeBatch(DBRoute.of("fa"), updateSql, updateParams);
                }
            } else if (VoucherOperation.Delete == operation) {
                String updateSql = "update t_fa_card_fin set fhasvoucher = '0' where fnumber = ? and forg = ?;";
                for (Row fin : finDs) {
                    String fnumber = fin.getString("fnumber");
                    long orgId = fin.getLong("forg");
                    Object[] param = new Object[]{fnumber, orgId};
                    updateParams.add(param);
                    if (updateParams.size() >= 10000) {
                        DB.executeBatch(DBRoute.of("fa"), updateSql, updateParams);
                        updateParams.clear();
                    }
                }
                if ((updateParams.size() > 0)) {
                    DB.executeBatch(DBRoute.of("fa"), updateSql, updateParams);
                }
            }
            // The dataset is opened before the operation check, so it is closed here whether or
            // not any update ran.
            finDs.close();

        } else {
            // Entities without a field aliased fhasvoucher are skipped, so the inherited update
            // never targets a missing column.
            long exitVoucher = EntityMetadataCache.getDataEntityType(billEntityNumber).getAllFields()
                    .values().stream().filter(v -> "fhasvoucher".equals(v.getAlias())).count();
            if (exitVoucher > 0) {
                super.writeBack(operation, billEntityNumber, billToVch);
            }
        }
    }

    /**
     * Column the inherited write-back updates, the same alias checked in writeBack.
     */
    @Override
    protected String getVchStatusField() {
        return "fhasvoucher";
    }

    /**
     * Value used by the inherited write-back for the enabled status.
     */
    @Override
    protected Object getVchEnableStatus() {
        return true;
    }

    /**
     * Value used by the inherited write-back for the disabled status.
     */
    @Override
    protected Object getVchDisableStatus() {
        return false;
    }

    /**
     * Route for the special-bill updates and the inherited path; the financial card path names the
     * same route directly.
     */
    @Override
    protected DBRoute getDBRoute() {
        return DBRoute.of("fa");
    }

    @Override
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // Any operation other than Delete returns this map empty. On Delete, entries with null
        // vouchers are dropped and the rest are mapped from bill id to voucher id before the
        // accounting-date check receives resultMap.
        Map<Long, String> resultMap = new HashMap<>(billToVch.size());
        if (VoucherOperation.Delete == operation) {
            Map<Long, Long> billToVchIdMap = billToVch.entrySet()
                    .stream()
                    .filter(v -> v.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getId()));
            AccDateValidateUtil.validateAccDateDelete(billEntityNumber, billToVchIdMap, resultMap);
        }
        return resultMap;
    }

}
