/*
 * Returns the distributed sessionless cache named "tmc" from the common cache factory.
 */
package kd.bos.ext.fi.bei.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class TmcCacheHelper {
	public static DistributeSessionlessCache getSessionlessCacheInstance() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("tmc");
	}
}
