/*
 * Names the fields, entry collections and fixed values of the smart-collection scheme entity read
 * by the sync configuration code, plus helpers that build entry-qualified property paths.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

public class SyncProp {
	/**
	 * Splits multi-value strings such as operation keys and formula field lists.
	 */
	public static final String SEPARATOR = ",";
	
	public static final String VALTYPE_CALC_FORMULA = "CALC_FORMULA";
	public static final String VALTYPE_SOURCE_FIELD = "SOURCE_FIELD";
	
	/**
	 * Values of a strategy row's entry_strategy field; rows with any other value are ignored when
	 * configs are built.
	 */
	public static final String STRATEGY_UPDATE = "update";
	public static final String STRATEGY_DISCARD = "discard";
	
	// 实体
	public static final String ENTITY_NAME = "fpm_smartcollect";
	// 业务单据
	public static final String SOURCEBILL = "sourcebill";
	// 是否启用方案
	public static final String ENABLE = "enable";
		
	// 关联单据体
	public static final String LINKENTITY = "linkentity";
	// 同步字段设置(分录)
	public static final String ENTRY_FIELDMAPPING = "entry_fieldmapping";
	// 业务单据金额字段
	public static final String SOURCEFIELDSAVE = "sourcefieldsave";	
	// 数据获取类型
	public static final String VALTYPE = "valtype";
	// 是否同步
	public static final String SYNC = "sync";
	// 同步字段
	public static final String SYNCPROP = "syncprop";
	
	// 同步策略设置(分录)
	public static final String ENTRY_SYNCSTRATEGY = "entry_syncstrategy";
	// 同步方式
	public static final String ENTRY_STRATEGY = "entry_strategy";
	// 操作名称id
	public static final String ENTRY_SYNCOPNAME = "entry_syncopname";
	// 是否实时同步
	public static final String ENTRY_SYNCIMM = "entry_syncimm";
	// 操作标识
	public static final String ENTRY_SYNCOPKEY = "entry_syncopkey";
	
	/**
	 * Prefixes a field with the mapping entry name, so "sync" becomes "entry_fieldmapping.sync".
	 */
	public static String mappingProp(String entryProp) {
		return ENTRY_FIELDMAPPING + "." + entryProp;
	}

	/**
	 * Same pattern for the strategy entry, so "entry_syncimm" becomes
	 * "entry_syncstrategy.entry_syncimm".
	 */
	public static String syncProp(String entryProp) {
		return ENTRY_SYNCSTRATEGY + "." + entryProp;
	}
}
