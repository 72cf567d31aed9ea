/*
 * Reads duplicate-check push settings from a database table and turns each row into a
 * DuplicateSetInfo. getDuplicateSetInfo resolves the table from the target bill type and builds an
 * optional WHERE clause with getFilter, which also collects the bound parameters. It then runs the
 * query on the DuplicateCommon.DBROUTE_CAS route and maps each row through buildDuplicateSetInfo,
 * which delegates to DuplicateSetService. Each call queries afresh; nothing is cached.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.ext.tmc.duplicatecheck.check.TableUtil;
import kd.bos.ext.tmc.duplicatecheck.common.DuplicateCommon;
import kd.bos.ext.tmc.duplicatecheck.enums.DealCheckTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 从数据库获取DuplicateSetInfo信息
 */
public class DuplicateSetDB implements IDuplicateSetInfoGet {

    static class Singleton{
        private static DuplicateSetDB instance = new DuplicateSetDB();
    }

    public static DuplicateSetDB getInstance(){
        return Singleton.instance;
    }

    @Override
    public List<DuplicateSetInfo> getDuplicateSetInfo(String souceBillType,String targetBillType) {
        List<DuplicateSetInfo> returns = new ArrayList<DuplicateSetInfo>(16);
        // The table is chosen by the target bill type and the SET table kind, so the same query
        // can read different tables for different targets.
        String tableName = TableUtil.getTable(targetBillType, TableTypeEnum.SET);
        List<Object> params = new ArrayList<>(2);
        // Format splices in only the table name and the filter text. Bill type values stay as ?
        // placeholders, bound from params in the order getFilter added them.
        String sql = String.format("SELECT FID,FSBILLTYPE,FSPUSHENTITY,FSTOTALFIELD,FSPUSHFIELD," +
                        "FTBILLTYPE,FTPUSEDENTITY,FTPUSEDFIELD,FVERID,FTSENTRYIDFIELD," +
                        "FTSIDPOS,FTSIDFIELD,FTSTYPEPOS,FTSTYPEFIELD " +
                        "FROM %1$s %2$s ",
                tableName,
                getFilter(souceBillType,targetBillType,params).toString());

        // Try-with-resources closes the DataSet even if mapping a row throws.
        try (DataSet ds = DB.queryDataSet("DuplicateSetDB", DuplicateCommon.DBROUTE_CAS, sql, params.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                returns.add(buildDuplicateSetInfo(row));
            }
        }

        return returns;
    }

    /**
     * Maps the selected columns by name in the argument order buildDuplicateSetInfo expects. Check
     * types are fixed at ABS2 for the head and ABS for the entry, and both conditions are empty,
     * since the query reads no columns for them. A null row gives null.
     */
    private DuplicateSetInfo buildDuplicateSetInfo(Row row){
        DuplicateSetInfo dupInfo = null;
        if( row != null ){
            dupInfo = DuplicateSetService.getInstance().buildDuplicateSetInfo(
                    row.getString("FSBILLTYPE"),
                    row.getString("FSPUSHENTITY"),
                    row.getString("FSTOTALFIELD"),
                    row.getString("FSPUSHFIELD"),
                    row.getString("FTBILLTYPE"),
                    row.getString("FTPUSEDENTITY"),
                    row.getString("FTPUSEDFIELD"),
                    row.getInteger("FVERID"),
                    row.getString("FTSENTRYIDFIELD"),
                    row.getString("FTSIDPOS"),
                    row.getString("FTSIDFIELD"),
                    row.getString("FTSTYPEPOS"),
                    row.getString("FTSTYPEFIELD"),
                    DealCheckTypeEnum.ABS2,
                    DealCheckTypeEnum.ABS,
                    "",
                    ""
            );
        }
        return dupInfo;
    }

    private StringBuilder getFilter(String souceBillType,String targetBillType,List<Object> params){
        // Starting with 1 = 1 lets every optional condition begin with and. For example, source
        // cas_recbill and a blank target give " WHERE 1 = 1  and FSBILLTYPE = ?" with params
        // [cas_recbill].
        StringBuilder filter = new StringBuilder(" WHERE 1 = 1 ");
        if( StringUtils.isNotBlank(souceBillType) ) {
            filter.append(" and FSBILLTYPE = ?");
            params.add(souceBillType);
        }
        if( StringUtils.isNotBlank(targetBillType) ) {
            filter.append(" and FTBILLTYPE = ?");
            params.add(targetBillType);
        }
        return filter;
    }
}
