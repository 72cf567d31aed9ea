/*
 * Stores HR user session strings in one distributed cache region, prefixing every key with the
 * account id so accounts do not collide. getCacheHrUserVO parses a stored value as JSON. When its
 * timeout point has passed, it deletes the entry and returns null, so expired sessions are cleared
 * lazily on read.
 */
package kd.bos.ext.hr.web.util;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.ext.hr.web.vo.HrUserSessionVO;

/**
 * HR用户会话缓存，按账套分区
 */
public class HrUserCacheUtil {

	private static final String REGION = "hr_user_session";

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
	}

	/**
	 * Example: account "A1" and key "s9" give the cache key "A1_s9".
	 */
	private static String key(String accountId, String key) {
		return accountId + "_" + key;
	}

	public static String get(String accountId, String key) {
		Object value = cache().get(key(accountId, key));
		return value == null ? null : value.toString();
	}

	public static void set(String accountId, String key, String value) {
		cache().put(key(accountId, key), value);
	}

	public static void remove(String accountId, String key) {
		cache().remove(key(accountId, key));
	}

	/**
	 * 未失效的HR用户会话，没有或已超时返回null
	 */
	public static HrUserSessionVO getCacheHrUserVO(String accountId, String hrSessionId) {
		String value = get(accountId, hrSessionId);
		if (value == null) {
			return null;
		}
		HrUserSessionVO hrUserSessionVO = JSON.parseObject(value, HrUserSessionVO.class);
		// timeout is an absolute time in milliseconds; a value equal to the current time still
		// counts as valid.
		if (hrUserSessionVO.getTimeout() < System.currentTimeMillis()) {
			remove(accountId, hrSessionId);
			return null;
		}
		return hrUserSessionVO;
	}
}
