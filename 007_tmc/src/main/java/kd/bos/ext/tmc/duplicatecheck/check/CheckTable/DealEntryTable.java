/*
 * Tracks, per source bill entry, how much amount has been pushed to one target bill type. It
 * builds parameter arrays for insert, update and delete statements and queries the inherited table
 * for existing rows, zero-amount rows and rows whose target amount differs from the source amount.
 * Rows are matched by "billId!entryId" keys, and every method that builds or reads such keys must
 * form them the same way. Each parameter array follows the column order of the static field lists,
 * which iniTableSaveSql hands to SqlUtil.
 */
package kd.bos.ext.tmc.duplicatecheck.check.CheckTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.ext.tmc.duplicatecheck.check.pojo.DuplicateCheckResult;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.TableSaveSql;
import kd.bos.ext.tmc.duplicatecheck.enums.DealCheckTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;

public class DealEntryTable extends AbstractDealTable {

	/**
	 * SET clauses whose values getUpdateObjs supplies first, in this order. FTAMOUNT is
	 * incremented rather than replaced, so the first value is added to the stored amount.
	 */
	private static final List<String> updateFields = Arrays.asList(
			" FTAMOUNT = FTAMOUNT + ? ",
			" FEDITDATE = ? ",
			" FMODIFIER = ? "
	);
	
	/**
	 * Values for these clauses follow the SET values in getUpdateObjs, so one source entry of one
	 * source bill type is addressed.
	 */
	private static final List<String> updateWhereFields = Arrays.asList(
			" FSBILLTYPE = ? ",
			" FSBILLID = ? ",
			" FSBILLENTRYID = ? "
	);
	
	private static final List<String> deleteWhereFields = Arrays.asList(
			" FSBILLTYPE = ? ",
			" FSBILLID = ? ",
			" FSBILLENTRYID = ? "
	);
	
	/**
	 * Twelve insert columns; getInsertObjs adds its values in exactly this order.
	 */
	private static final List<String> insertFields = Arrays.asList(
			"FID",
			"FDUPLICATESETNUMBER",
			"FSBILLTYPE",
			"FSPUSHENTITY",
			"FSBILLNO",
			"FSBILLID",
			"FSBILLENTRYID",
			"FSAMOUNT",
			"FTBILLTYPE",
			"FTAMOUNT",
			"FCREATDATE",
			"FCREATER"
	);
	
	/**
	 * The table is set from the target bill type, so one instance works on the table of a single
	 * target type.
	 */
	public DealEntryTable(String targetBillType) {
		super();
		setTable(targetBillType);
	}
	
	@Override
	public Object[] getInsertObjs(
			BillDataInfo billDataInfo) {
		List<Object> valueLst = new ArrayList<Object>(insertFields.size());
		// A null, zero or negative entry id yields an empty array instead of twelve values.
		if(billDataInfo.getsEntryId() == null ||
				billDataInfo.getsEntryId().compareTo(0l) <= 0) {
			return valueLst.toArray();
		}
		// FID is always given as 0 here.
		valueLst.add(0l);
		valueLst.add(billDataInfo.getSetInfo().getSaveUnique());
		valueLst.add(billDataInfo.getSetInfo().getsType());
		valueLst.add(billDataInfo.getSetInfo().getsPushEntity());
		valueLst.add(billDataInfo.getsBillNo());
		valueLst.add(billDataInfo.getsId());
		valueLst.add(billDataInfo.getsEntryId());
		valueLst.add(billDataInfo.getsPushAmount());
		valueLst.add(billDataInfo.getSetInfo().gettType());
		valueLst.add(billDataInfo.gettPusedAmount());
		// Creation date is the current time, and the creator is the current request's user id.
		valueLst.add(new Date(System.currentTimeMillis()));
		valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		return valueLst.toArray();
	}

	@Override
	public Object[] getUpdateObjs(
			BillDataInfo billDataInfo,OperateEnum operate) {
		List<Object> valueLst = new ArrayList<Object>(
				updateFields.size() + updateWhereFields.size()
		);
		if(billDataInfo.getsEntryId() == null ||
				billDataInfo.getsEntryId().compareTo(0l) <= 0) {
			return valueLst.toArray();
		}		
		// unchanged amount is added in full, otherwise only the difference
		if(billDataInfo.getOldtPusedAmount().compareTo(billDataInfo.gettPusedAmount()) == 0) {
			valueLst.add(billDataInfo.gettPusedAmount());
		} else {
			valueLst.add(billDataInfo.gettPusedAmount().subtract(billDataInfo.getOldtPusedAmount()));
		}
		valueLst.add(new Date(System.currentTimeMillis()));
		valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		// Where values in updateWhereFields order: source type, bill id, entry id.
		valueLst.add(billDataInfo.getSetInfo().getsType());
		valueLst.add(billDataInfo.getsId());
		valueLst.add(billDataInfo.getsEntryId());
		return valueLst.toArray();
	}

	@Override
	public Object[] getDeleteObjs(BillDataInfo billDataInfo) {
		// Unlike insert and update, there is no entry-id check, so three values are always
		// returned even when the entry id is null.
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
		Set<String> returns = new HashSet<String>(billDataInfos.size());
		Set<Long> sBillIds,sBillEntryIds;		
		// Bill ids and entry ids go into separate IN lists, so a returned pair is not checked
		// against the requested pairs; isExist then compares exact keys.
		sBillIds = billDataInfos.stream().filter(o->o!=null)
								.map(e->e.getsId())
								.collect(Collectors.toSet());
		sBillEntryIds = billDataInfos.stream().filter(o->o!=null)
								.map(e->e.getsEntryId())
								.collect(Collectors.toSet());
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT FSBILLID,FSBILLENTRYID FROM ");
		sql.append(table);
		sql.append(" WHERE ");
		sql.appendIn("FSBILLID", sBillIds.toArray());
		sql.append(" AND ");
		sql.appendIn("FSBILLENTRYID", sBillEntryIds.toArray());
		sql.append(" AND FTBILLTYPE = ? ", targetBillType);
		
		// keys have the form "billId!entryId"
		try(DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql)){
			while(ds.hasNext()) {
				Row row = ds.next();
				returns.add(StringUtils.join(new Serializable[]{row.getLong("FSBILLID"),"!",row.getLong("FSBILLENTRYID")}));
			}
		}
		return returns;
	}

	@Override
	public Collection<BillDataInfo> getZeroDatas(String targetBillType, Collection<BillDataInfo> billDataInfos) {
		// Each result carries only source type, bill number, bill id and entry id; other
		// BillDataInfo fields keep their defaults.
		Collection<BillDataInfo> returns = new ArrayList<BillDataInfo>(16);
		Set<Long> sBillIds;
		sBillIds = billDataInfos.stream().filter(o->o!=null).map(e->e.getsId()).collect(Collectors.toSet());
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT FSBILLTYPE,FSBILLNO,FSBILLID,FSBILLENTRYID FROM ");
		sql.append(table);
		sql.append(" WHERE ");
		sql.appendIn("FSBILLID", sBillIds.toArray());
		// Only rows whose accumulated target amount is exactly zero are returned, across every
		// entry of the given bills.
		sql.append(" AND FTAMOUNT = 0 ");
		sql.append(" AND FTBILLTYPE = ? ", targetBillType);
		
		try(DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql)){
			while(ds.hasNext()) {
				Row row = ds.next();
				BillDataInfo dataInfo = new BillDataInfo();
				dataInfo.getSetInfo().setsType(row.getString("FSBILLTYPE"));
				dataInfo.setsBillNo(row.getString("FSBILLNO"));
				dataInfo.setsId(row.getLong("FSBILLID"));
				dataInfo.setsEntryId(row.getLong("FSBILLENTRYID"));
				
				returns.add(dataInfo);
			}
		}
		return returns;
	}

	@Override
	public DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos) {
		// Three passes write into one shared set of messages, so identical messages from different
		// passes appear once.
		DuplicateCheckResult returns = new DuplicateCheckResult();
		returns.setInValiadInfos(new HashSet<String>(16));
		
		checkAmount(targetBillType,billDataInfos,returns,DealCheckTypeEnum.ABS);
		checkAmount(targetBillType,billDataInfos,returns,DealCheckTypeEnum.ABS2);
		checkAmount(targetBillType,billDataInfos,returns,DealCheckTypeEnum.ABS3);

		return returns;
	}
	
	private void checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos,
			DuplicateCheckResult returns,DealCheckTypeEnum abs) {
		Set<Long> sBillIds = null;
		// Each pass keeps only bills whose set info names this check type; any other type leaves
		// sBillIds null and the pass returns early.
		switch(abs) {
			case ABS:
				sBillIds = billDataInfos.stream()
										.filter(o->o!=null&&DealCheckTypeEnum.ABS.equals(o.getSetInfo().getEntryCheckType()))
										.map(e->e.getsId())
										.collect(Collectors.toSet()
								);
				break;
			case ABS2:
				sBillIds = billDataInfos.stream()
				.filter(o->o!=null&&DealCheckTypeEnum.ABS2.equals(o.getSetInfo().getEntryCheckType()))
				.map(e->e.getsId())
				.collect(Collectors.toSet()
		);
				break;
			case ABS3:
				sBillIds = billDataInfos.stream()
				.filter(o->o!=null&&DealCheckTypeEnum.ABS3.equals(o.getSetInfo().getEntryCheckType()))
				.map(e->e.getsId())
				.collect(Collectors.toSet()
		);
				break;
			default:
				break;
		}
		// An empty selection skips the query, so no IN clause is built from an empty list.
		if(sBillIds == null || sBillIds.size() == 0) {
			return;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT FSBILLNO,FTAMOUNT,FSAMOUNT FROM ");
		sql.append(table);
		sql.append(" WHERE ");
		sql.appendIn("FSBILLID", sBillIds.toArray());
		// Only rows with unequal amounts are read; isLarge then decides, for this check type,
		// whether the gap counts as an error.
		sql.append(" and FTAMOUNT <> FSAMOUNT ");
		sql.append(" AND FTBILLTYPE = ? ", targetBillType);
		try(DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql)){
			while(ds.hasNext()) {
				Row row = ds.next();
				BigDecimal samount = row.getBigDecimal("FSAMOUNT");
				BigDecimal tamount = row.getBigDecimal("FTAMOUNT");
				boolean isErr = DuplicateCheck.getInstance().isLarge(samount,tamount,abs);
				if(isErr) {
					// A message reads like "B001 (100.0000 --> 120.0000) ", giving source then
					// target amount to four decimals.
					String samountstr = String.format("%.4f",row.getBigDecimal("FSAMOUNT"));
					String tamountstr = String.format("%.4f",row.getBigDecimal("FTAMOUNT"));
					returns.getInValiadInfos().add(StringUtils.join(new String[]{row.getString("FSBILLNO")," (",samountstr," --> ", tamountstr ,") "}));
				}
			}
		}
		return ;
	}

	@Override
	public TableSaveSql iniTableSaveSql(OperateEnum operate) {
		TableSaveSql returns = new TableSaveSql();
		// The field lists and the table are passed together, so the value arrays from the get*Objs
		// methods line up with the statements built here.
		returns.setStrSqls(SqlUtil.iniSqlStrs(table,updateFields,updateWhereFields,deleteWhereFields,insertFields));
		returns.setStrValues(SqlUtil.iniSqlValues());
		returns.setTable(table);
		return returns;
	}

	@Override
	public boolean isExist(Set<String> existTableData, BillDataInfo billDataInfo) {
		// Builds the key the same way as getExistTableData; for example, bill 10 and entry 3 give
		// "10!3".
		return existTableData.contains(StringUtils.join(new Serializable[]{
				billDataInfo.getsId(),
				"!",
				billDataInfo.getsEntryId()
				}));
	}

	@Override
	public boolean IsZeroDelete(BillDataInfo billDataInfoZero, Map<String, Set<Boolean>> detailTableInfo) {
		// detailInfos is null when no detail row has this key, and it is passed on unchanged.
		Set<Boolean> detailInfos = detailTableInfo.get(StringUtils.join(new Serializable[]{
										billDataInfoZero.getsId(),
										"!",
										billDataInfoZero.getsEntryId()
										}));
		return DuplicateCheck.getInstance().IsZeroDelete(billDataInfoZero, detailInfos);
	}

	@Override
	public Map<String, Set<Boolean>> getDetailDataStatus(Collection<DetailTableDataInfo> detailTableInfos) {
		// Groups detail rows by key. Each set holds the distinct isAlreadyReturn values of that
		// entry, so it has at most two members.
		return detailTableInfos.stream().filter(o->o!=null).collect(
				Collectors.groupingBy(
						e->StringUtils.join(new Serializable[]{e.getsId(),"!",e.getsEntryId()}),
						Collectors.mapping(o->o.isAlreadyReturn(), Collectors.toSet()
							)						
						));
	}

	@Override
	public void addtoExistTableData(Set<String> existTableData, BillDataInfo billDataInfo) {
		// After this call, isExist returns true for the same bill and entry in this set.
		existTableData.add(StringUtils.join(new Serializable[]{billDataInfo.getsId(),"!",billDataInfo.getsEntryId()}));
	}

	@Override
	public TableTypeEnum getTableType() {
		// ENTRY marks that this table tracks amounts per source entry.
		return TableTypeEnum.ENTRY;
	}
	
}
