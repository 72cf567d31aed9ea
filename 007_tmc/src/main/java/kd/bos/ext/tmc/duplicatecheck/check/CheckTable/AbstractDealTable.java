/*
 * Base template for the tables of a duplicate-push check: dealTable turns a batch of bill data
 * into insert or update parameter rows, and doZeroDelete builds delete rows when an operation is
 * undone. Subclasses supply the table type, the keys already stored, the key test and the ordered
 * value arrays, while this class decides which path each bill takes. setTable must run before
 * either entry point so that table and dbRoute are resolved from the bill type. Rows are collected
 * in the "insert", "update" and "delete" lists of the TableSaveSql that iniTableSaveSql returns.
 */
package kd.bos.ext.tmc.duplicatecheck.check.CheckTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.check.TableUtil;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.DetailTableDataInfo;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.DuplicateCheckResult;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.TableSaveSql;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractDealTable implements IDealTable {
	protected final static Log logger = LogFactory.getLog(AbstractDealTable.class);


	/**
	 * Null until setTable runs; both values come from TableUtil and are keyed by the target bill
	 * type.
	 */
	protected String table;
	protected DBRoute dbRoute;
	
	/**
	 * 一定要调此方法，设置相关信息
	 * @param targetBillType
	 */
	public void setTable(String targetBillType) {
		// getTableType is called here, and the base version returns null, so the table name
		// depends on the subclass override.
		this.table = TableUtil.getTable(targetBillType, this.getTableType());
		this.dbRoute = TableUtil.getDBRoute(targetBillType);
	}
	
	/**
	 * 子类必须重写此方法，提供表类型
	 * @return
	 */
	public TableTypeEnum getTableType () {
		return null;
	}
	
	@Override
	public TableSaveSql dealTable(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate, Collection<DetailTableDataInfo> detailTableInfos ) {
		// A null or empty batch, or a null operate, returns null instead of an empty TableSaveSql.
		if(billDataInfos != null && billDataInfos.size() !=0  && operate != null) {
		}else {
			return null;
		}
		// The object returned here must already hold "insert" and "update" lists, because rows are
		// added to them below with no null check.
		TableSaveSql returns = iniTableSaveSql(operate);
		//先获取数据库中目前已经存在的数据
		Set<String> existTableData = getExistTableData(targetBillType, billDataInfos, detailTableInfos);
		//获取已下推标识状态，查询关联下推单据时使用
		Map<String, Set<Boolean>> detailTableInfo = detailTableInfos.stream().collect(Collectors.groupingBy(
				e -> StringUtils.join(e.gettId(),"!",e.gettEntryId()), Collectors.mapping(o -> o.isAlreadyReturn(),Collectors.toSet())));
		// Keys are tId and tEntryId joined by "!", for example "100!5". If two details share a
		// key, the later push amount replaces the earlier one. detailTableInfos must be non-null
		// here, as it is streamed just above.
		Map<String, BigDecimal> detailTableOldAmount = new HashMap<>();
		detailTableInfos.forEach(o -> detailTableOldAmount.put(StringUtils.join(o.gettId(),"!",o.gettEntryId()), o.gettPushAmount()));
		logger.info(StringUtils.join(new String[] {"duplicatePushCheck:","table.", returns.getTable(),".begin dealTable."}));
		for (BillDataInfo billDataInfo:billDataInfos) {
			if(billDataInfo == null) {//过滤异常引用关系的空对象
				continue;
			}
			// A bill with no saveUnique setting aborts the whole batch with a business exception,
			// and none of the rows collected so far are returned.
			if(StringUtils.isBlank(billDataInfo.getSetInfo().getSaveUnique())){
				throw new KDBizException(ResManager.loadKDString("打包数据没有防重信息设置，防重校验失败。","AbstractDealTable_1","bos-ext-tmc"));
			}
			// The base isExist always returns false, so without an override every bill takes the
			// insert path.
			if(isExist(existTableData, billDataInfo)) {
				//执行更新
				getUpdateObjs(billDataInfo, operate, detailTableInfo, detailTableOldAmount, returns);
			}else {
				//执行新增
				getInsertObjs(billDataInfo, operate, returns);
				// Recording the new key makes a later bill in the same batch with the same key
				// take the update path instead of being inserted twice. The key is recorded even
				// for RETURN, which adds no insert row.
				addtoExistTableData(existTableData, billDataInfo);
			}

		}
		// The collected insert rows and the table name are passed to DuplicateCheck after the
		// loop, so it sees the complete batch.
		DuplicateCheck.getInstance().doInsertObjFID(returns.getTable(), returns.getStrValues().get("insert"));
		logger.info(StringUtils.join(new String[] {"duplicatePushCheck:","table.", returns.getTable(),".end dealTable."}));
		return returns;
	}
	
	/**
	 * Only OCCUPY and RETURN produce update rows; any other operate leaves existing records
	 * unchanged.
	 */
	private void getUpdateObjs(BillDataInfo billDataInfo, OperateEnum operate,
			Map<String, Set<Boolean>> detailTableInfo, Map<String, BigDecimal> detailTableOldAmount, TableSaveSql returns) {
		switch (operate) {
			case OCCUPY:
				doOccupy(billDataInfo, operate, detailTableInfo, detailTableOldAmount, returns);
				break;
			case RETURN:
				doReturn(billDataInfo, operate, detailTableInfo, detailTableOldAmount, returns);
				break;
			default:
				break;
		}
	}

	/**
	 * An update row is added only when isNeedOccupy accepts the bill, given the pushed-status
	 * flags and the previous push amounts. Null or empty arrays from the subclass are skipped.
	 */
	private void doOccupy(BillDataInfo billDataInfo, OperateEnum operate,
			Map<String, Set<Boolean>> detailTableInfo, Map<String, BigDecimal> detailTableOldAmount, TableSaveSql returns) {
		if(DuplicateCheck.getInstance().isNeedOccupy(billDataInfo, detailTableInfo, detailTableOldAmount, operate)) {
			Object[] updateObj = getUpdateObjs(billDataInfo, operate);
			if(updateObj != null && updateObj.length>0) {
				returns.getStrValues().get("update").add(updateObj);
			}}
	}
	
	/**
	 * Mirrors doOccupy, but asks isNeedReturn whether the existing record needs changing.
	 */
	private void doReturn(BillDataInfo billDataInfo, OperateEnum operate,
			Map<String, Set<Boolean>> detailTableInfo, Map<String, BigDecimal> detailTableOldAmount, TableSaveSql returns) {
		if(DuplicateCheck.getInstance().isNeedReturn(billDataInfo, detailTableInfo, detailTableOldAmount, operate)) {
			Object[] updateObj = getUpdateObjs(billDataInfo, operate);
			if(updateObj != null && updateObj.length>0) {
				returns.getStrValues().get("update").add(updateObj);
			}
		}

	}
	
	/**
	 * New rows are created only for OCCUPY, so a RETURN for a bill with no stored record adds
	 * nothing.
	 */
	private void getInsertObjs(BillDataInfo billDataInfo, OperateEnum operate, TableSaveSql returns) {
		if(operate.equals(OperateEnum.OCCUPY)) {
			Object[] insertObj = getInsertObjs(billDataInfo);
			if(insertObj != null && insertObj.length>0) {
				returns.getStrValues().get("insert").add(insertObj);
			}
		}

	}
	
	/**
	 * 子类重写，返回新增数据，顺序与insertFields一致
	 * @param billDataInfo
	 * @return
	 */
	public Object[] getInsertObjs(BillDataInfo billDataInfo){
		return null;
	}
	
	/**
	 * 子类重写，返回删除条件数据，顺序与DeleteWhereFields一致
	 * @param billDataInfo
	 * @return
	 */
	public Object[] getDeleteObjs(BillDataInfo billDataInfo){
		return null;
	}
	
	/**
	 * 子类重写，返回更新条件数据，顺序与updateFields、updateWhereFields一致
	 * @param billDataInfo
	 * @return
	 */
	public Object[] getUpdateObjs(BillDataInfo billDataInfo, OperateEnum operate) {
		// operate is passed in so a subclass can return different values for occupy and return
		// updates.
		return null;
	}

	/**
	 * 子类重写，对本次操作金额，和已占用表相加，判定金额 是否超额
	 * @param targetBillType
	 * @param billDataInfos
	 * @return
	 */
	@Override
	public DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos) {
		// The base returns a default result with no amount comparison made.
		return new DuplicateCheckResult();
	}
	
	/**
	 * 子类重写，获取表数据
	 * @param targetBillType
	 * @param billDataInfos
	 * @return
	 */
	public Set<String> getExistTableData(String targetBillType, Collection<BillDataInfo> billDataInfos,
			Collection<DetailTableDataInfo> detailTableInfos) {
		// The returned set is the one isExist tests and addtoExistTableData extends during
		// dealTable.
		return null;
	}
	
	/**
	 * 子类重写，执行sql预编译部分
	 * @param operate
	 * @return
	 */
	public TableSaveSql iniTableSaveSql(OperateEnum operate) {
		return null;
	}
	
	@Override
	public TableSaveSql doZeroDelete(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate, 
			Collection<DetailTableDataInfo> detailTableInfos) {
		// Zero-deletion applies only to RETURN; every other operate, and a null or empty batch,
		// returns null.
		if(billDataInfos != null && billDataInfos.size() !=0  && operate == OperateEnum.RETURN) {
		}else {
			return null;
		}
		TableSaveSql returns = iniTableSaveSql(operate);
		logger.info(StringUtils.join(new String[] {"duplicatePushCheck:","table.", returns.getTable(),".begin doZeroDelete."}));
		// With the base getZeroDatas the list is empty, so nothing is deleted unless a subclass
		// overrides it.
		Collection<BillDataInfo> zeroDatas = getZeroDatas(targetBillType, billDataInfos);
		// The base version returns null, and that value reaches IsZeroDelete unchanged.
		Map<String, Set<Boolean>> detailTableInfo = getDetailDataStatus(detailTableInfos);
		for(BillDataInfo zeroData :zeroDatas) {
			// A delete row is collected only when the subclass confirms the zeroed record can be
			// removed, in the field order of DeleteWhereFields.
			if(IsZeroDelete(zeroData,detailTableInfo)) {
				Object[] delObj = getDeleteObjs(zeroData);
				if(delObj != null && delObj.length>0) {
					returns.getStrValues().get("delete").add(delObj);
				}
			}
		}
		logger.info(StringUtils.join(new String[] {"duplicatePushCheck:","table.", returns.getTable(),".end doZeroDelete."}));
		return returns;
	}
	
	/**
	 * 子类重写，自定义判定数据是否已存在
	 * @param existTableData
	 * @param billDataInfo
	 * @return
	 */
	public boolean isExist(Set<String> existTableData, BillDataInfo billDataInfo) {
		return false;
	}
	
	/**
	 * 子类重写，自定义比对规则，获取需要清零删除的数据
	 * @return
	 */
	public Collection<BillDataInfo> getZeroDatas(String targetBillType, Collection<BillDataInfo> billDataInfos){
		// An empty list, not null, so the loop in doZeroDelete can run safely.
		return new ArrayList<BillDataInfo>(1);
	}
	
	/**
	 * 子类重写，自定义比对规则，判定是否清零删除
	 * @param billDataInfoZero
	 * @param detailTableInfo
	 * @return
	 */
	public boolean IsZeroDelete(BillDataInfo billDataInfoZero,Map<String, Set<Boolean>> detailTableInfo) {
		return false;
	}
	
	/**
	 * 子类重写，自定义同步标识获取逻辑
	 * @param detailTableInfos
	 * @return
	 */
	public Map<String, Set<Boolean>> getDetailDataStatus(Collection<DetailTableDataInfo> detailTableInfos) {
		return null;
	} 
	
	/**
	 * 子类重写，自定义存在表整理逻辑
	 * @param existTableData
	 * @param billDataInfo
	 */
	public void addtoExistTableData(Set<String> existTableData, BillDataInfo billDataInfo) {
	}
	
}
