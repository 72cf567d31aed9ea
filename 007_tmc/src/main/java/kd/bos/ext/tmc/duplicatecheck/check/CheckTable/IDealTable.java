package kd.bos.ext.tmc.duplicatecheck.check.CheckTable;

import java.util.Collection;

import kd.bos.ext.tmc.duplicatecheck.check.pojo.DetailTableDataInfo;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.DuplicateCheckResult;
import kd.bos.ext.tmc.duplicatecheck.check.pojo.TableSaveSql;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;

public interface IDealTable {
	
	/**
	 * @describe 处理防重统计表行为
	 * @param targetBillType
	 * @param billDataInfos
	 * @param operate
	 * @param detailTableInfos
	 * @return sql方法体
	 */
	TableSaveSql dealTable(String targetBillType, Collection<BillDataInfo> billDataInfos, OperateEnum operate, Collection<DetailTableDataInfo> detailTableInfos);
	
	/**
	 * @describe 校验源单金额
	 * @param targetBillType
	 * @param billDataInfos
	 * @return 不符合标准的单据编号
	 */
	DuplicateCheckResult checkAmount(String targetBillType, Collection<BillDataInfo> billDataInfos);
	
	/**
	 * @describe 删除防重表中金额为零且明细均已返还的数据
	 */
	TableSaveSql doZeroDelete(String targetBillType, Collection<BillDataInfo> billDataInfos,
			OperateEnum operate, Collection<DetailTableDataInfo> detailTableInfo);

}
