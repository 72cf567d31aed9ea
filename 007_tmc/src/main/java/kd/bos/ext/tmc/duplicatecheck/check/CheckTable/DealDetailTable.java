/*
 * Maintains a detail table that links source bill entries to target bill entries, storing the
 * pushed amount, a returned flag and creator or modifier stamps. The value arrays built by
 * getInsertObjs, getUpdateObjs and getDeleteObjs are positional, so their order must match the
 * column lists that iniTableSaveSql passes to SqlUtil for the same operation. Existing rows are
 * tracked as "targetId!targetEntryId" keys, which getExistTableData builds, isExist checks and
 * addtoExistTableData extends. getDetailTableInfos reads rows back for one target bill type,
 * filtered either by source bill ids or by target bill ids.
 */
package kd.bos.ext.tmc.duplicatecheck.check.CheckTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.tmc.duplicatecheck.check.SqlUtil;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.DetailTableDataInfo;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.TableSaveSql;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;

public class DealDetailTable extends AbstractDealTable{
	
	/**
	 * The occupy update adds a delta to FTAMOUNT instead of overwriting it. The return update
	 * below changes only the flag and the edit stamps.
	 */
	private final static List<String> updateFields_occupy = Arrays.asList(
			" FISRETURN = ? "," FTAMOUNT = FTAMOUNT + ? "," FEDITDATE = ? ", " FMODIFIER = ? ");
	private final static List<String> updateFields_return = Arrays.asList(
			" FISRETURN = ? "," FEDITDATE = ? ", " FMODIFIER = ? ");
	/**
	 * Updates find a row by its target type, bill and entry, while deletes below find rows by
	 * their source type, bill and entry.
	 */
	private final static List<String> updateWhereFields = Arrays.asList(
			" FTBILLTYPE = ? ", " FTBILLID = ? ", " FTBILLENTRYID = ? " );
	private final static List<String> deleteWhereFields = Arrays.asList(
			" FSBILLTYPE = ? ", " FSBILLID = ? ", " FSBILLENTRYID = ? " );
	private final static List<String> insertFields = Arrays.asList("FID","FDUPLICATESETNUMBER", "FSBILLTYPE","FSPUSHENTITY",
			"FSBILLNO","FSBILLID", "FSBILLENTRYID", "FTBILLTYPE", "FTBILLNO", "FTBILLID", "FTBILLENTRYID", "FTAMOUNT", "FISRETURN", 
			"FCREATDATE", "FCREATER");
	
	public DealDetailTable(String targetBillType) {
		setTable(targetBillType);
	}
	
	@Override
	public Object[] getInsertObjs(BillDataInfo billDataInfo) {
		List<Object> valueLst = new ArrayList<Object>(insertFields.size());
		// FID is always given 0L here, and this method sets no other id.
		valueLst.add(0L);
		valueLst.add(billDataInfo.getSetInfo().getSaveUnique());
		valueLst.add(billDataInfo.getSetInfo().getsType());
		valueLst.add(billDataInfo.getSetInfo().getsPushEntity());
		valueLst.add(billDataInfo.getsBillNo());
		valueLst.add(billDataInfo.getsId());
		valueLst.add(billDataInfo.getsEntryId());
		valueLst.add(billDataInfo.getSetInfo().gettType());
		valueLst.add(billDataInfo.gettBillNo());
		valueLst.add(billDataInfo.gettId());
		valueLst.add(billDataInfo.gettEntryId());
		valueLst.add(billDataInfo.gettPusedAmount());
		// Every new row starts with FISRETURN '0'. getUpdateObjs writes '1' only for RETURN.
		valueLst.add('0');
		valueLst.add(new Date(System.currentTimeMillis()));
		valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		
		return valueLst.toArray();
	}
	
	@Override
	public Object[] getUpdateObjs(BillDataInfo billDataInfo, OperateEnum operate) {
		List<Object> valueLst = null;
		// The capacity is sized for the return layout. The occupy branch adds one more value, and
		// the list grows to fit it.
		valueLst = new ArrayList<Object>(updateFields_return.size()+updateWhereFields.size());
    		// The values must follow the update list that iniTableSaveSql chose for the same
    		// operate, and then the three updateWhereFields values in that order.
    		if(operate == OperateEnum.RETURN) {
			valueLst.add('1');
		}else {
			valueLst.add('0');
			// Only the change is sent, because the SQL adds it to FTAMOUNT. For example, a new
			// amount of 150 and an old amount of 100 give +50, and a new amount of 80 gives -20.
			valueLst.add(billDataInfo.gettPusedAmount().subtract(billDataInfo.getOldtPusedAmount()));
		}
    		valueLst.add(new Date(System.currentTimeMillis()));
    		valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		valueLst.add(billDataInfo.getSetInfo().gettType());
		valueLst.add(billDataInfo.gettId());
		valueLst.add(billDataInfo.gettEntryId());
		return valueLst.toArray();
	}

	@Override
	public Object[] getDeleteObjs(BillDataInfo billDataInfo) {
		List<Object> valueLst = null;
		valueLst = new ArrayList<Object>(deleteWhereFields.size());
		valueLst.add(billDataInfo.getSetInfo().getsType());
		valueLst.add(billDataInfo.getsId());
		valueLst.add(billDataInfo.getsEntryId());
		return valueLst.toArray();
	}
	
	
	@Override
	public Set<String> getExistTableData(String targetBillType, Collection<BillDataInfo> billDataInfos,
									   Collection<DetailTableDataInfo> detailTableInfos) {
		// The keys come only from the rows already loaded, so targetBillType and billDataInfos are
		// not read here.
		return detailTableInfos.stream().map(o -> StringUtils.join(o.gettId(),"!",o.gettEntryId())).collect(Collectors.toSet());
	}
	
	@Override
	public TableSaveSql iniTableSaveSql(OperateEnum operate) {
		TableSaveSql returns = new TableSaveSql();
		// RETURN gets the return-only update list, and any other operate gets the occupy list. The
		// where, delete and insert lists are shared by both.
		if(operate == OperateEnum.RETURN) {
			returns.setStrSqls(SqlUtil.iniSqlStrs(table, updateFields_return, updateWhereFields, deleteWhereFields, insertFields));
		}else {
			returns.setStrSqls(SqlUtil.iniSqlStrs(table, updateFields_occupy, updateWhereFields, deleteWhereFields, insertFields));
		}
		returns.setStrValues(SqlUtil.iniSqlValues());
		returns.setTable(table);
		return returns;
	}

	public Collection<DetailTableDataInfo> getDetailTableInfos(boolean isDoZero,String targetBillType, Collection<BillDataInfo> billDataInfos,
			OperateEnum operate) {	
		Collection<DetailTableDataInfo> returns = new ArrayList<DetailTableDataInfo>(16);
		// For null or empty input, an empty list is returned without querying.
		if(billDataInfos == null || billDataInfos.size() ==0) {
			return returns;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT FSBILLID,FSBILLENTRYID,FTBILLID,FTBILLENTRYID,FISRETURN,FTAMOUNT FROM  ");
		sql.append(table);
		sql.append(" WHERE FTBILLTYPE = ? ", targetBillType);
		Set<Long> billIds = new HashSet<Long>(16);
		// When isDoZero is true, rows are matched on FSBILLID using source ids. Otherwise they are
		// matched on FTBILLID using target ids. Null bill infos are skipped, and duplicate ids
		// collapse in the set.
		if(isDoZero){
			billIds = billDataInfos.stream().filter(o-> o!=null).map(bill-> bill.getsId()).collect(Collectors.toSet());
			sql.appendIn(" AND FSBILLID", billIds.toArray());
		}else {
			billIds = billDataInfos.stream().filter(o-> o!=null).map(bill-> bill.gettId()).collect(Collectors.toSet());
			sql.appendIn(" AND FTBILLID", billIds.toArray());
		}
		
		
		
		// The try-with-resources block closes the DataSet even if building a row fails.
		try(DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql);){
			while(ds.hasNext()) {
				Row row = ds.next();
				returns.add(buildDetailTableInfo(row));
			}
		}
		return returns;
	}
	
	/**
	 * 根据表数据构建明细对象
	 * @param row
	 * @return
	 */
	private DetailTableDataInfo buildDetailTableInfo(Row row) {
		// A null row yields null, which getDetailTableInfos would add to its result as is.
		DetailTableDataInfo detailInfo = null;
		if(row != null) {
			detailInfo = new DetailTableDataInfo();
			detailInfo.setsId(row.getLong("FSBILLID"));
			detailInfo.setsEntryId(row.getLong("FSBILLENTRYID"));
			detailInfo.settId(row.getLong("FTBILLID"));
			detailInfo.settEntryId(row.getLong("FTBILLENTRYID"));
			detailInfo.setAlreadyReturn(row.getBoolean("FISRETURN"));
			detailInfo.settPushAmount(row.getBigDecimal("FTAMOUNT"));
		}
		return detailInfo;
	}
	
	@Override
	public boolean isExist(Set<String> existTableData, BillDataInfo billDataInfo ) {
		// The key must be built exactly as in getExistTableData, target id, "!", then target entry
		// id, or lookups will miss.
		return existTableData.contains(StringUtils.join(billDataInfo.gettId(),"!",billDataInfo.gettEntryId()));
	}
	
	@Override
	public void addtoExistTableData(Set<String> existTableData, BillDataInfo billDataInfo ) {
		existTableData.add(StringUtils.join(billDataInfo.gettId(),"!",billDataInfo.gettEntryId()));
	}

	/**
	 * 标注是明细表
	 */
	@Override
	public TableTypeEnum getTableType () {
		return TableTypeEnum.DETAIL;
	}
}
