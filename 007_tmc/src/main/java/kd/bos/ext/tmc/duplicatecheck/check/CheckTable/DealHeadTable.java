/*
 * Keeps one summary row per source bill in the check table, where FSAMOUNT holds the source total
 * and FTAMOUNT the amount pushed so far to the target bill type. getInsertObjs, getUpdateObjs and
 * getDeleteObjs build positional parameter arrays that must follow insertFields, updateFields plus
 * updateWhereFields, and deleteWhereFields, the same lists iniTableSaveSql hands to SqlUtil to
 * build the statements. getExistTableData and isExist share a set of source ids held as strings.
 * getZeroDatas, getDetailDataStatus and IsZeroDelete decide whether rows whose pushed amount is
 * zero may be removed, and checkAmount flags over-pushed sources through DuplicateCheck.isLarge.
 */
package kd.bos.ext.tmc.duplicatecheck.check.CheckTable;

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

/**
 * @describe : 
 *      处理重复汇总表数据：
*              1、新增、更新、删除方法用于重复汇总表信息的维护
*              2、金额校验方法用于校验源单金额与目标单金额，收集超额的源单
 *             3、校验当前校验表是否存在、以及处理校验表为0时的情况
 */
public class DealHeadTable extends AbstractDealTable{
	//更新语句依赖字段
	private static final List<String> updateFields = Arrays.asList(new String[] {" FTAMOUNT = FTAMOUNT + ? ", " FEDITDATE = ? ", " FMODIFIER = ? "});
	//更新where条件依赖字段
	private static final List<String> updateWhereFields = Arrays.asList(new String[] {" FSBILLTYPE = ? ", " FSBILLID = ? "});
	//删除where条件依赖字段(用于表零行数据时删除)
	private static final List<String> deleteWhereFields = Arrays.asList(new String[] {" FSBILLTYPE = ? ", " FSBILLID = ? "});
	//汇总表保存依赖字段
	private static final List<String> insertFields = Arrays.asList(new String[] {"FID", "FDUPLICATESETNUMBER", "FSBILLTYPE",
			"FSPUSHENTITY", "FSBILLNO","FSBILLID",
			"FSAMOUNT", "FTBILLTYPE",
			"FTAMOUNT","FCREATDATE","FCREATER"});
	
	public DealHeadTable(String targetBillType) {
		setTable(targetBillType);
	}
	/**
	 * @describe 新增校验表实现
	 */
	@Override
	public Object[] getInsertObjs(BillDataInfo billDataInfo) {
		// A null result means no insert row is built for this bill when its source total is
		// unknown.
		if(billDataInfo.getsTotalAmount() == null) {//源单金额不能为空
			return null;
		}
		List<Object> valueLst = new ArrayList<>(insertFields.size());
		// FID must stay at index 0 because DuplicateCheck.doInsertObjFID overwrites index 0 of
		// each row with a generated id.
		valueLst.add(0L);//FID先赋值为0，保存前批量填充
		// The values from here on follow insertFields position by position, so a new column needs
		// its value added at the same index.
		valueLst.add(billDataInfo.getSetInfo().getSaveUnique());
		valueLst.add(billDataInfo.getSetInfo().getsType());
		valueLst.add(billDataInfo.getSetInfo().getsPushEntity());
		valueLst.add(billDataInfo.getsBillNo());
		valueLst.add(billDataInfo.getsId());
		valueLst.add(billDataInfo.getsTotalAmount());
		valueLst.add(billDataInfo.getSetInfo().gettType());
		valueLst.add(billDataInfo.gettPusedAmount());
		valueLst.add(new Date(System.currentTimeMillis()));
		valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		return valueLst.toArray();
	}

	@Override
	public void addtoExistTableData(Set<String> existTableData, BillDataInfo billDataInfo) {
		// The key is the source id as a string, the same form isExist looks up and
		// getExistTableData returns.
		existTableData.add(billDataInfo.getsId().toString());
	}
	
	/**
	 * @describe 更新校验表实现
	 */
	@Override
	public Object[] getUpdateObjs(BillDataInfo billDataInfo, OperateEnum operate) {
		if(billDataInfo.getsTotalAmount()==null) {//源单汇总金额不能为空
			return null;
		}
		// FTAMOUNT is updated as FTAMOUNT + ?, so the first value is an increment, and
		// getOldtPusedAmount must be non-null (isNeedOccupy sets it to 0 when no old amount
		// exists).
		List<Object> valueLst = new ArrayList<>(updateFields.size()+updateWhereFields.size());
		//本次扣取金额
		if(billDataInfo.getOldtPusedAmount().compareTo(billDataInfo.gettPusedAmount()) ==0) {//本次金额与上次一致时直接取本次金额，否则取差额
			valueLst.add(billDataInfo.gettPusedAmount());
		} else {
			valueLst.add(billDataInfo.gettPusedAmount().subtract(billDataInfo.getOldtPusedAmount()));			
		}
		// Edit date and modifier fill the two remaining SET slots, then source bill type and
		// source id fill the WHERE slots, in updateFields then updateWhereFields order.
		valueLst.add(new Date(System.currentTimeMillis()));
		valueLst.add(Long.valueOf(RequestContext.get().getUserId()));
		valueLst.add(billDataInfo.getSetInfo().getsType());
		valueLst.add(billDataInfo.getsId());
		return valueLst.toArray();
	}

	@Override
	public Object[] getDeleteObjs(BillDataInfo billDataInfo) {
		// The row to delete is identified by source bill type and source id, in deleteWhereFields
		// order.
		List<Object> valueLst = new ArrayList<>(deleteWhereFields.size());
		valueLst.add(billDataInfo.getSetInfo().getsType());
		valueLst.add(billDataInfo.getsId());
		return valueLst.toArray();
	}

	/**
	 * 取防重结果表中当前设置对应的源单（合并返回）
	 */
	@Override
	public Set<String> getExistTableData(String targetBillType,
			Collection<BillDataInfo> billDataInfos, Collection<DetailTableDataInfo> detailTableInfos) {
		Set<String> returns = new HashSet<>(billDataInfos.size());
		//下推源单id
		Set<Long> sBillIds = billDataInfos.stream().filter(o -> o != null).map(info -> info.getsId())
				.collect(Collectors.toSet());
		//查询校验表数据
		SqlBuilder sql = new SqlBuilder();
		// Only rows for the given target bill type count, so the same source pushed to another
		// target type is not reported as existing; detailTableInfos plays no part in the result.
		sql.append("SELECT FSBILLID FROM ").append(table)
				.append(" WHERE ").appendIn("FSBILLID", sBillIds.toArray())
				.append(" AND FTBILLTYPE = ? ", targetBillType);
		//收集已存在的源单id
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				returns.add(row.getString("FSBILLID"));
			}
		}
		return returns;
	}
	/**
	 * 获取校验表中金额为零的数据
	 */
	@Override
	public Collection<BillDataInfo> getZeroDatas(String targetBillType,
			Collection<BillDataInfo> billDataInfos) {
		// Each returned BillDataInfo is a stub carrying only source type, number and id, enough
		// for IsZeroDelete and for building delete parameters.
		Collection<BillDataInfo> returns = new ArrayList<>(16);
		//下推源单id
		Set<Long> sBillIds = billDataInfos.stream().filter(o -> o != null).map(info -> info.getsId())
				.collect(Collectors.toSet());
		//查询校验表金额数据
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT FSBILLTYPE,FSBILLNO,FSBILLID FROM ").append(table)
				.append(" WHERE ").appendIn("FSBILLID", sBillIds.toArray())
				.append(" AND FTAMOUNT = 0 ")
				.append(" AND FTBILLTYPE = ? ", targetBillType);
		//组装金额为零的源单数据
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				BillDataInfo dataInfo = new BillDataInfo();
				dataInfo.getSetInfo().setsType(row.getString("FSBILLTYPE"));
				dataInfo.setsBillNo(row.getString("FSBILLNO"));
				dataInfo.setsId(row.getLong("FSBILLID"));
				returns.add(dataInfo);
			}
		}
		return returns;
	}
	/**
	 * @describe 金额大小校验（源单金额与目标单金额比较），按三种校验类型分别查询并收集超额的源单编号：
	 * 1、 ABS：目标金额绝对值大于源单金额绝对值即为超额
	 * 2、 ABS2：方向一致时比较绝对值，否则直接比较金额大小
	 * 3、 ABS3：方向一致时比较绝对值，否则均视为超额
	 */
	@Override
	public DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos) {
		DuplicateCheckResult returns = new DuplicateCheckResult();
		returns.setInValiadInfos(new HashSet<>(16));
		// Each pass handles only bills whose setting has that head check type, and all passes add
		// to one shared set, so identical messages collapse.
		checkAmount(targetBillType,billDataInfos,returns,DealCheckTypeEnum.ABS);
		checkAmount(targetBillType,billDataInfos,returns,DealCheckTypeEnum.ABS2);
		checkAmount(targetBillType,billDataInfos,returns,DealCheckTypeEnum.ABS3);
		return returns;
	}

	private void checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos, DuplicateCheckResult returns, DealCheckTypeEnum abs) {
		Set<Long> sBillIds = null;
		// Any other check type leaves sBillIds null, and the method returns without querying.
		switch (abs) {
			case ABS:
				sBillIds = billDataInfos.stream().filter(o -> o != null && DealCheckTypeEnum.ABS.equals(o.getSetInfo().getHeadCheckType())).map(info -> info.getsId()).collect(Collectors.toSet());
				break;
			case ABS2:
				sBillIds = billDataInfos.stream().filter(o -> o != null && DealCheckTypeEnum.ABS2.equals(o.getSetInfo().getHeadCheckType())).map(info -> info.getsId()).collect(Collectors.toSet());
				break;
			case ABS3:
				sBillIds = billDataInfos.stream().filter(o -> o != null && DealCheckTypeEnum.ABS3.equals(o.getSetInfo().getHeadCheckType())).map(info -> info.getsId()).collect(Collectors.toSet());
				break;
			default:break;
		}
		if (sBillIds == null || sBillIds.size() == 0) {
			return;
		}
		//查询校验表金额数据
		SqlBuilder sql = new SqlBuilder();
		// Rows with equal amounts are excluded, since isLarge would otherwise flag 0 against 0
		// under ABS3 (zero counts as no direction, so ABS3 treats it as over).
		sql.append("SELECT FSBILLNO,FTAMOUNT,FSAMOUNT FROM ").append(table)
				.append(" WHERE ").appendIn("FSBILLID", sBillIds.toArray())
				.append(" AND FSAMOUNT <> FTAMOUNT ")
				.append(" AND FTBILLTYPE = ? ", targetBillType);
		//收集金额超额的源单编号
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), dbRoute, sql);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				BigDecimal samount = row.getBigDecimal("FSAMOUNT");
				BigDecimal tamount = row.getBigDecimal("FTAMOUNT");
				boolean isErr = DuplicateCheck.getInstance().isLarge(samount,tamount, abs);
				if (isErr) {
					// A flagged row yields a message such as "B001 (100.0000 --> 120.0000) ", the
					// source number followed by source and pushed amounts to four decimals.
					String samountstr = String.format("%.4f", row.getBigDecimal("FSAMOUNT"));
					String tamountstr = String.format("%.4f", row.getBigDecimal("FTAMOUNT"));
					returns.getInValiadInfos().add(StringUtils.join(row.getString("FSBILLNO"), " (", samountstr, " --> ", tamountstr, ") "));
				}
			}
		}
	}


	@Override
	public TableSaveSql iniTableSaveSql(OperateEnum operate) {
		TableSaveSql returns = new TableSaveSql();
		// The statement texts come from the same field lists the get*Objs methods follow, so
		// changing a list here means changing the matching array builder.
		returns.setStrSqls(SqlUtil.iniSqlStrs(table,updateFields,updateWhereFields,deleteWhereFields,insertFields));
		returns.setStrValues(SqlUtil.iniSqlValues());
		returns.setTable(table);
		return returns;
	}
	
	/**
	 * @describe 通过源单id的key是否存在于防重校验表的单据id集合，判断数据库是否存在数据
	 */
	@Override
	public boolean isExist(Set<String> existTableData, BillDataInfo billDataInfo) {
		return existTableData.contains(billDataInfo.getsId().toString());
	}

	
	/**
	 * @describe 判断为零的汇总表数据是否删除（明细表中状态只有一种且为已返还）
	 */ 
	@Override
	public boolean IsZeroDelete(BillDataInfo billDataInfoZero, Map<String, Set<Boolean>> detailTableInfo) {
		// A source id missing from the map gives null, which DuplicateCheck.IsZeroDelete turns
		// into a business exception instead of returning false.
		Set<Boolean> detailInfos = detailTableInfo.get(billDataInfoZero.getsId().toString());
		return DuplicateCheck.getInstance().IsZeroDelete(billDataInfoZero,detailInfos);
	}

	/**
	 * 以源单id为键，明细表返还状态集合为值
	 */
	@Override
	public Map<String, Set<Boolean>> getDetailDataStatus(Collection<DetailTableDataInfo> detailTableInfos) {
		// Groups detail rows by source id and keeps the distinct isAlreadyReturn flags, so each
		// set is {true}, {false} or {true, false}.
		return detailTableInfos.stream().collect(Collectors.groupingBy(info -> info.getsId().toString(), Collectors.mapping(o -> o.isAlreadyReturn(),Collectors.toSet())));
	}

	@Override
	public TableTypeEnum getTableType() {
		return TableTypeEnum.HEAD;
	}
}
