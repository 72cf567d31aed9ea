/*
 * Chooses which HPDI menus to hide from a salary parameter read through a dispatched business
 * service. If the collaboration manager role is "swcmanage", oldConf is hidden. Otherwise, or if
 * the read fails, newConf is hidden.
 */
package kd.bos.ext.hr.menu;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * HPDI隐藏菜单AppMenuExt插件
 *
 */
public class HPDIAppMenuExtPlugin implements IPortalAppMenuExtService {

	private final static Log logger = LogFactory.getLog(HPDIAppMenuExtPlugin.class);

	/**
	 * HPDI AppId
	 */
	public final static String HPDIAPPID = "0NXW1VOPH+QV";

	/**
	 * 协作管理参数表id
	 */
	public final static Long COLLA_MANAGE_ROLE_PARAID = 1886397164888897536L;

	/**
	 * 协作经理参数为swcmanage时隐藏的菜单
	 */
	public final static Set<String> oldConf = Sets.newHashSet("1386198835021251584", "0V9XWO3/1UH7");

	/**
	 * 协作经理参数为其他值时隐藏的菜单
	 */
	public final static Set<String> newConf = Sets.newHashSet("1887626580184932352", "1873372346111360000");


	@Override
	public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
		Map<String, Set<String>> hideAppMenuMap = Maps.newHashMapWithExpectedSize(2);

		// A null map yields an empty, non-null result.
		if (appIdAndMenuIdMap == null) {
			return hideAppMenuMap;
		}

		// Only the presence of the app key matters; its menu set is not inspected.
		if (appIdAndMenuIdMap.containsKey(HPDIAPPID)) {
			boolean collaManageRole = getCollaManageRole();
			if (collaManageRole) {
				hideAppMenuMap.put(HPDIAPPID, oldConf);
			} else {
				hideAppMenuMap.put(HPDIAPPID, newConf);
			}
		}

		return hideAppMenuMap;
	}

	/**
	 * True only when the parameter map is non-empty and "collamanagerole" equals "swcmanage".
	 * Empty results and any exception return false, which selects newConf.
	 */
	public boolean getCollaManageRole() {
		try {
			Map<String, Object> paramMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
					"swc", "hsbs",
					"IHSBSSalaryParameterService", "getSalaryParam",
					new Object[]{COLLA_MANAGE_ROLE_PARAID});

			if (paramMap == null || paramMap.size() == 0) {
				return false;
			}
			return StringUtils.equals(MapUtils.getString(paramMap, "collamanagerole"), "swcmanage");
		}catch (Exception e){
			logger.error("HPDIAppMenuExtPlugin getCollaManageRole error:", e);
			return false;
		}
	}
}
