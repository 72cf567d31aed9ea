/*
 * Resolves a service name to a fully qualified implementation class through a fixed table filled
 * once when the class loads, then returns the single shared instance of that class from
 * TypesContainer. A name that is not in the table raises a RuntimeException with a localized
 * message.
 */
package kd.bos.ext.fi.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
	/**
	 * Keys are lookup names and values are class names. The map is written only in the static
	 * block and only read afterwards.
	 */
	private static Map<String, String> serviceMap = new HashMap<>();

	static {
		serviceMap.put("CheckItemExecuteCallBackService",
				"kd.bos.ext.fi.fcm.mservice.CheckItemExecuteCallBackServiceImpl");
		serviceMap.put("DapWriteBackService", "kd.bos.ext.fi.ai.DapWriteBackServiceImpl");
		serviceMap.put("PermissionUpdateService",
				"kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl");
		serviceMap.put("DataCheckService", "kd.bos.ext.fi.ai.DataCheckServiceImpl");
		serviceMap.put("FatvsSkillService",
				"kd.bos.ext.fi.fatvs.skilldata.FatvsSkillServiceImpl");
		serviceMap.put("FatvsUrgeService", "kd.bos.ext.fi.fatvs.urge.FatvsUrgeServiceImpl");
		serviceMap.put("ViewInvoiceService", "kd.bos.ext.fi.gl.mservice.GLViewInvoiceServiceImpl");
		serviceMap.put("IDapCheckServiceImpl",
				"kd.fi.ai.mservice.service.DapCheckServiceImpl");
	}

	/**
	 * 按服务名获取已注册服务实现的单例，未注册时抛出异常
	 */
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// A null result covers both an unregistered name and a null serviceName, since HashMap
		// accepts null as a lookup key.
		if (className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到",
					"ServiceFactory_0", "bos-ext-fi", new Object[0]), serviceName));
		}

		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
