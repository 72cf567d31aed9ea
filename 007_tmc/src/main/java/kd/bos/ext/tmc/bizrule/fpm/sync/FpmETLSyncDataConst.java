/*
 * Shared constants for fund plan sync data. They cover four integer sync statuses from waiting (0)
 * to discarded (3), two scene identifiers and the entire collection type. They also cover the
 * double-underscore keys for the parts of a sync data record and the UPDATE and DISCARD operation
 * type values.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

/**
 * Every member is a compile-time constant, so a changed value reaches other classes only after
 * those classes are recompiled.
 */
public class FpmETLSyncDataConst {
	
	// 待同步
	public static final int STATUS_WAIT_SYNC = 0;
	// 已同步
	public static final int STATUS_FINISH_SYNC = 1;
	// 待废弃
	public static final int STATUS_WAIT_DISCARD = 2;
	// 已废弃
	public static final int STATUS_DISCARD = 3;

	// 同步触发场景
	public static final String SCENES_FPM_ETLSYNC = "fpm_etlsync";
	
	// 同步数据刷新
	public static final String SCENES_FPM_ETLUPDATE = "fpm_etlupdate";
	
	// 归集类型：整体
	public static final String COLLECT_TYPE_ENTIRE = "entire";
	
	// 实体类型key
	public static final String ENTITY_TYPE = "__ENTITY_TYPE";	
	// 数据存储key
	public static final String DATA = "__DATA";
	// 操作标识key
	public static final String OPERATE_KEY = "__OPERATE_KEY";
	// 操作名称
	public static final String OPERATE_NAME = "__OPERATE_NAME";
	// 操作类型
	public static final String OPERATE_TYPE = "__OPERATE_TYPE";
	// 同步时间
	public static final String OPERATE_TIME = "__OPERATE_TIME";
	// 操作状态
	public static final String OPERATE_STATUS = "__OPERATE_STATUS";
		
	// 同步数据
	public static final String OPERATE_TYPE_UPDATE = "UPDATE";
	// 废弃数据
	public static final String OPERATE_TYPE_DISCARD = "DISCARD";
	
	// 数据id
	public static final String KEY_DATA_ID = "__KEY_DATA_ID";
	// 数据版本
	public static final String KEY_VERSION = "__KEY_VERSION";

}
