/*
 * Turns fund plan smart-collection scheme records into per-entity sync settings and registers
 * their operation keys as business rules. register merges the operation keys of enabled schemes,
 * taking both the records passed in and the other stored schemes for the same source bills. It
 * then saves one rule set per bill type inside its own transaction. fromDynamicObject reads each
 * scheme's strategy rows into update and discard operation lists, and its field-mapping rows into
 * a map of properties grouped by header or linked entry. getCorePropList then flattens that map
 * into field keys.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;

public class SyncConfig {
	
	/**
	 * Map key that groups header-level properties in propMap; entry-level properties are keyed by
	 * the linked entry name instead.
	 */
	public static final String PROP_HEAD = "_HEAD__";
	
	private String entityType;
	private List<String> updateOpList;
	private List<String> reverseOpList;
	private boolean saveImmediately;
	private boolean reverseImmediately;
	/**
	 * Keyed by PROP_HEAD or the linked entry name; each value lists mapped property names in
	 * mapping-row order, and duplicates are kept.
	 */
	private Map<String, List<String>> propMap;
	
	@SuppressWarnings("deprecation")
	public static void register(List<DynamicObject> dataList) {
		Map<String, Set<String>> opKeyMap = new HashMap<>(8);
		fillOpKeyMap(opKeyMap, dataList);
		
		// Source bill numbers come from every passed record, enabled or not, so stored schemes of
		// the same bill types are found as well.
		List<String> sourceTypeList = dataList.stream().map(o -> o.getDynamicObject(SyncProp.SOURCEBILL)).filter(Objects::nonNull).map(o -> o.getString("number")).distinct().collect(Collectors.toList());
		List<Long> idList = dataList.stream().map(o -> o.getLong("id")).distinct().collect(Collectors.toList());
		// Loads the other stored schemes for these bill types but excludes the ids being saved, so
		// the passed versions, not their database copies, decide those schemes' operation keys.
		DynamicObject[] dbDataArr = BusinessDataServiceHelper.load(SyncProp.ENTITY_NAME, String.join(",", SyncProp.SOURCEBILL,SyncProp.ENABLE,SyncProp.ENTRY_SYNCSTRATEGY,SyncProp.ENTRY_SYNCOPKEY),
				new QFilter[] { new QFilter(SyncProp.SOURCEBILL, "in", sourceTypeList), new QFilter("id", "not in", idList) });
		if (dbDataArr.length > 0) {
			fillOpKeyMap(opKeyMap, Arrays.asList(dbDataArr));
		}
		
		// The rule sets are written in a new transaction; any failure marks it for rollback and is
		// rethrown, and close runs either way.
		TXHandle tx = TX.requiresNew();
		try {
			for (Map.Entry<String,Set<String>> entry : opKeyMap.entrySet()) {
				String sourceBillType = entry.getKey();
				Set<String> opKeySet = entry.getValue();
				// A bill type whose schemes are all disabled has no entry in opKeyMap, so nothing
				// is saved for it here.
				OpBizRuleSetServiceHelper.saveOpBizRuleSet(sourceBillType, "FundPlanETL", new ArrayList<>(opKeySet));
			}
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
	}
	
	/**
	 * Collects, per source bill number, the non-empty comma-separated operation keys from every
	 * strategy row of enabled schemes; the set drops duplicates, so rows "save,submit" and
	 * "submit" give {save, submit}.
	 */
	private static void fillOpKeyMap(Map<String, Set<String>> opKeyMap, List<DynamicObject> dataList) {
		for (DynamicObject object : dataList) {
			DynamicObject sourceBill = object.getDynamicObject(SyncProp.SOURCEBILL);
			boolean enable = object.getBoolean(SyncProp.ENABLE);
			if (sourceBill == null || !enable) {
				continue;
			}
			
			String sourceBillType = sourceBill.getString("number");			
			// The set is created before any row is read, so an enabled scheme whose rows yield no
			// key still registers its bill type with an empty list.
			Set<String> opKeySet = opKeyMap.computeIfAbsent(sourceBillType, o -> new HashSet<>(8));
			
			DynamicObjectCollection strategyEntry = object.getDynamicObjectCollection(SyncProp.ENTRY_SYNCSTRATEGY);
			for (DynamicObject entry : strategyEntry) {
				String opKey = entry.getString(SyncProp.ENTRY_SYNCOPKEY);
				if (EmptyUtil.isEmpty(opKey)) {
					continue;
				}
				String[] opKeyArr = opKey.split(SyncProp.SEPARATOR);
				for (String op : opKeyArr) {
					if (EmptyUtil.isEmpty(op)) {
						continue;
					}
					opKeySet.add(op);
				}
			}
		}
	}

	/**
	 * Builds one SyncConfig per scheme record that has at least one update or discard operation;
	 * other records are skipped, so the result can be shorter than dataList.
	 */
	@SuppressWarnings("deprecation")
	public static List<SyncConfig> fromDynamicObject(MainEntityType entityType, DynamicObject[] dataList) {
		List<SyncConfig> configList = new ArrayList<>(8);
		for (DynamicObject syncData : dataList) {
			String linkEntity = syncData.getString(SyncProp.LINKENTITY);
			// When the linked entity equals the main entity name, mapped properties are matched
			// against header fields only; otherwise linkentity must name an entry property of
			// entityType.
			boolean isHeadProp = entityType.getName().equals(linkEntity);				
			
			Set<String> headPropSet = new HashSet<>(8);
			
			for (IDataEntityProperty property : entityType.getProperties()) {
				headPropSet.add(property.getName());
			}
			
			Set<String> entryPropSet = new HashSet<>(8);
			if (!isHeadProp) {
				EntryProp linkEntryProp =  (EntryProp)entityType.getProperty(linkEntity);
				DynamicObjectType entryType = linkEntryProp.getDynamicCollectionItemPropertyType();
				for (IDataEntityProperty property : entryType.getProperties()) {
					entryPropSet.add(property.getName());
				}
			}
						
			SyncConfig config = new SyncConfig();
			config.setEntityType(entityType.getName());
			config.setPropMap(new HashMap<>(8));
			config.setUpdateOpList(new ArrayList<>(8));
			config.setReverseOpList(new ArrayList<>(8));
			
			DynamicObjectCollection syncEntryList = syncData.getDynamicObjectCollection(SyncProp.ENTRY_SYNCSTRATEGY);
			for (DynamicObject entry : syncEntryList) {
				String strategy = entry.getString(SyncProp.ENTRY_STRATEGY);
				String opStr = entry.getString(SyncProp.ENTRY_SYNCOPKEY);
				boolean syncImmediately = entry.getBoolean(SyncProp.ENTRY_SYNCIMM);
				List<String> opList = Arrays.asList(opStr.split(SyncProp.SEPARATOR));
				if (EmptyUtil.isEmpty(strategy) || opList.size() == 0) {
					continue;
				}
				
				if (SyncProp.STRATEGY_UPDATE.equals(strategy)) {
					config.getUpdateOpList().addAll(opList);
					// If several update rows exist, the immediate flag of the last one is kept;
					// the same holds for discard rows.
					config.setSaveImmediately(syncImmediately);
				} else if (SyncProp.STRATEGY_DISCARD.equals(strategy)) {
					config.getRevertOpList().addAll(opList);
					config.setReverseImmediately(syncImmediately);
				}
			}
			if (config.getUpdateOpList().size() == 0 && config.getRevertOpList().size() == 0) {
				continue;
			}
			DynamicObjectCollection mappingEntryList = syncData.getDynamicObjectCollection(SyncProp.ENTRY_FIELDMAPPING);
			for (DynamicObject mappingEntry : mappingEntryList) {
				boolean sync = mappingEntry.getBoolean(SyncProp.SYNC);
				String valType = mappingEntry.getString(SyncProp.VALTYPE);
				if (!sync) {
					continue;
				}
				
				List<String> syncPropList = new ArrayList<>(1);				
				// Formula rows may list several fields separated by commas; source-field rows map
				// exactly one field.
				if (SyncProp.VALTYPE_CALC_FORMULA.equals(valType)) {
					String syncPropStr = mappingEntry.getString(SyncProp.SYNCPROP);
					String[] syncPropArr = syncPropStr.split(SyncProp.SEPARATOR);
					for (String prop : syncPropArr) {
						if (EmptyUtil.isNoEmpty(prop)) {
							syncPropList.add(prop);
						}						
					}										
				} else if (SyncProp.VALTYPE_SOURCE_FIELD.equals(valType)) {
					String syncProp = mappingEntry.getString(SyncProp.SOURCEFIELDSAVE);
					syncPropList.add(syncProp);					
				} else {
					continue;
				}
								
				for (String syncProp : syncPropList) {
					String key;
					if (isHeadProp) {
						if (headPropSet.contains(syncProp)) {
							key = PROP_HEAD;
						} else {
							continue;
						}						
					} else {
						// A header field takes precedence over an entry field of the same name and
						// is grouped under PROP_HEAD; names found in neither set are dropped.
						if (headPropSet.contains(syncProp)) {
							key = PROP_HEAD;
						} else if (entryPropSet.contains(syncProp)) {
							key = linkEntity;
						} else {
							continue;
						}
					}
										
					List<String> propList = config.getPropMap().computeIfAbsent(key, o -> new ArrayList<>());
					propList.add(syncProp);
				}					
			}
			configList.add(config);
		}
		return configList;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	/**
	 * Flattens propMap into field keys, adding header properties as they are and adding entry
	 * properties both prefixed and bare; for example {"entryentity": ["amount"]} gives
	 * ["entryentity.amount", "amount"]. The order follows the HashMap, so it is not fixed.
	 */
	public List<String> getCorePropList() {
		List<String> corePropList = new ArrayList<>(8);
		for (Map.Entry<String, List<String>> entry : propMap.entrySet()) {
			String key = entry.getKey();
			if (PROP_HEAD.equals(key)) {
				corePropList.addAll(entry.getValue());
			} else {
				String propPrefix = key + ".";
				for (String prop : entry.getValue()) {
					corePropList.add(propPrefix + prop);
				}
				corePropList.addAll(entry.getValue());
			}
		}
		return corePropList;
	}

	public Map<String, List<String>> getPropMap() {
		return propMap;
	}

	public void setPropMap(Map<String, List<String>> propMap) {
		this.propMap = propMap;
	}

	public List<String> getUpdateOpList() {
		return updateOpList;
	}

	public void setUpdateOpList(List<String> updateOpList) {
		this.updateOpList = updateOpList;
	}

	/**
	 * Returns the same list as getReverseOpList.
	 */
	public List<String> getRevertOpList() {
		return reverseOpList;
	}
	
	public List<String> getReverseOpList() {
		return reverseOpList;
	}
	
	public void setReverseOpList(List<String> reverseOpList) {
		this.reverseOpList = reverseOpList;
	}

	/**
	 * Reports the flag stored by setSaveImmediately.
	 */
	public boolean isUpdateImmediately() {
		return saveImmediately;
	}

	public void setSaveImmediately(boolean saveImmediately) {
		this.saveImmediately = saveImmediately;
	}

	public boolean isReverseImmediately() {
		return reverseImmediately;
	}

	public void setReverseImmediately(boolean reverseImmediately) {
		this.reverseImmediately = reverseImmediately;
	}				
	
}
