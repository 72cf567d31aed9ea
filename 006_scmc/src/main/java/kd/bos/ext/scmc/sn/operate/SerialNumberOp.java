/*
 * Base form operation that turns the JSON text in its custom parameter into a map when it is
 * initialized, and keeps that map in mapParam for subclasses to read.
 */
package kd.bos.ext.scmc.sn.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;

public class SerialNumberOp extends FormOperate {
	/**
	 * Stays null until initialize runs, so subclasses may only read it after initialization.
	 */
	protected Map<String, Object>  mapParam = null;
	
	@SuppressWarnings("unchecked")
	@Override
	public void initialize(Map<String, Object> opMeta) {
		super.initialize(opMeta);
		// 自定义参数
		Map<String, Object> custParamObj = (Map<String, Object>) opMeta.get("parameter");
		String paramValue = (String) custParamObj.get("parameter");
		// A blank parameter gives an empty map, so a later get returns null instead of failing.
		if (StringUtils.isBlank(paramValue)) {
			mapParam = new HashMap<String, Object>();
		} else {
			mapParam = (Map<String, Object>) SerializationUtils.fromJsonString(paramValue, Map.class);
		}
	}
	
	

}
