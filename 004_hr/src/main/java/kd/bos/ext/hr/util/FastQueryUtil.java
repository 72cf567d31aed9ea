/*
 * Appends query rows to data as Object arrays of length keyFieldsCount, placing each field's value
 * at the slot that fieldIndexMap gives it.
 */
package kd.bos.ext.hr.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 下拉列表的数据组装：每行为长度keyFieldsCount的数组，字段值放在其序号位置（0主键、1编码、2名称）
 */
public class FastQueryUtil {

	public static void assembleData(List<String> fields, int start, int limit, List<Object> data,
			Map<String, Integer> fieldIndexMap, DynamicObjectCollection queryCollection, int keyFieldsCount) {
		for (DynamicObject row : queryCollection) {
			// limit counts against data's total size, including entries that were already there; a
			// negative limit sets no cap.
			if (limit >= 0 && data.size() >= limit) {
				break;
			}
			Object[] values = new Object[keyFieldsCount];
			for (String field : fields) {
				Integer index = fieldIndexMap.get(field);
				// Fields with no slot, or with a slot at or past keyFieldsCount, are skipped. Null
				// values become "", and unfilled slots stay null; e.g. keyFieldsCount 3 with
				// {id:0, name:2} gives [id, null, name].
				if (index != null && index < keyFieldsCount) {
					Object value = row.get(field);
					values[index] = value == null ? "" : value;
				}
			}
			data.add(values);
		}
	}
}
