/*
 * Builds the list of HOMS portal menus to hide for the current user. It hides one of two chart
 * form sets, chosen by the isUseNewStructureChart config row. It then hides custom organisation
 * menus. Each group under OTHER_ORG_MENU_ID needs view permission on one of the BASE_META_PAGE
 * pages, suffixed with that group's number prefix, or the group is hidden. A project tab under a
 * group with a limited org list is hidden when its project's org is not in that list. Its group is
 * hidden too once no project tab under it is left.
 */
package kd.bos.ext.hr.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class HOMSMenuPlugin implements IPortalAppMenuExtService {

	private static final Log LOG = LogFactory.getLog(HOMSMenuPlugin.class);

	/**
	 * Key looked up in appIdAndMenuIdMap and used as the only key of the returned map.
	 */
	private static String HOMS_APP_ID = "217WYC/L9U7E";

	/**
	 * 其他组织分组菜单标识
	 */
	private static final String OTHER_ORG_MENU_ID = "1802202898084539392";
	/**
	 * HOMS应用标识
	 */
	private static final String APP_KEY_HOMS = "homs";
	/**
	 * Passed to getAllPermOrgs as the org view type.
	 */
	private static String HR_ORG_VIEW_TYPE = "21";
	/**
	 * 定制组织标识基元数据页面
	 */
	private static final String HAOS_STRUCTPROJECTTAB = "haos_structprojecttab";
	/**
	 * 定制组织标识基元数据
	 */
	private static final String HAOS_CUSTOMSTRUCTPROJECT = "haos_customstructproject";

	/**
	 * Forms whose menus are hidden when the new-chart parameter is "1".
	 */
	private static Set<String> NEW_CHART_NEED_HIDE_SET = new HashSet<>(Arrays.asList("homs_cardstyle", "homs_adminorgchartwait"));

	/**
	 * Forms whose menus are hidden when the parameter row is missing or holds any other value.
	 */
	private static Set<String> OLD_CHART_NEED_HIDE_SET = new HashSet<>(Arrays.asList("homs_cardstyle_new", "homs_orgchart_new"));

	// 定制组织视图依赖页面
	private static String[] BASE_META_PAGE = new String[] {"haos_cusempposorgrel", "haos_customorole", "haos_cusadminorgteam"};

	@Override
	public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
		try {
			Set<String> menuIdSet = appIdAndMenuIdMap.get(HOMS_APP_ID);
			// Returns null rather than an empty map when the request has no HOMS menus.
			if (CollectionUtils.isEmpty(menuIdSet)) {
				return null;
			}
			Map<String, Set<String>> result = new HashMap<>();
			result.put(HOMS_APP_ID, getHideMenu());
			return result;
		} catch (Exception e) {
			LOG.error(e);
		}
		return null;
	}


	private Set<String> getHideMenu() {
		DynamicObject odcConfigParam = QueryServiceHelper.queryOne("haos_odcconfigparam", "value", new QFilter[]{new QFilter("number", "in", new String[]{"isUseNewStructureChart"})});
		// Only a row whose value is exactly "1" selects the new-chart set.
		boolean isNew = odcConfigParam != null && "1".equals(odcConfigParam.getString("value"));
		Set<String> needHideSet = isNew ? NEW_CHART_NEED_HIDE_SET : OLD_CHART_NEED_HIDE_SET;
		List<AppMenuInfo> appMenusInfoByAppId = AppMetadataCache.getAppMenusInfoByAppId(HOMS_APP_ID);
		Set<String> sets = appMenusInfoByAppId.stream()
				.filter(appMenusInfo -> needHideSet.contains(appMenusInfo.getFormId()))
				.map(AppMenuInfo::getId)
				.collect(Collectors.toSet());
		// Project-related hidden ids are merged into the chart ids, so one set is returned.
		Set<String> hideMenus=hideCusProject(appMenusInfoByAppId);
		if(hideMenus!=null&&hideMenus.size()>0) {
			if(sets!=null) {
				sets.addAll(hideMenus);
			}else {
				return hideMenus;
			}		
		}
		return sets;
	}

	private Set<String> hideCusProject(List<AppMenuInfo> menuInfos) {
		Set<String> hideMenus = new HashSet<>(16);
		//其他组织一级分组菜单
		Set<String> secMenus=new HashSet<>();
		//组织标识无内容标识基元数据页面菜单
		Set<String> endMenus=new HashSet<>();

		//一级分组菜单下有无组织标识页面
		Map<String, List<String>> parentRelateMap = new HashMap<>(16);

		// A direct child of the other-org group counts only as a group menu, even if its form is
		// the project tab.
		for(AppMenuInfo appMenuInfo:menuInfos) {
			if (OTHER_ORG_MENU_ID.equals(appMenuInfo.getParentId())) {
				secMenus.add(appMenuInfo.getId());
			}else {
				if(HAOS_STRUCTPROJECTTAB.equals(appMenuInfo.getFormId())) {
					endMenus.add(appMenuInfo.getId());
					List<String> childs = parentRelateMap.computeIfAbsent(appMenuInfo.getParentId(), val -> new ArrayList<>());
					childs.add(appMenuInfo.getId());
				}
			}
		}  
		LOG.info("secMenus.size：{}", secMenus.size()); 
		if(secMenus.size()>0) {
			//获取组织视图前缀
			Set<Long> typeIds = secMenus.stream().map(val->Long.valueOf(val)).collect(Collectors.toSet());
			DynamicObjectCollection prefixs = QueryServiceHelper.query("hbss_numberprefix", "id,numberprefix", 
					new QFilter[]{
							new QFilter("id", "in", typeIds)
					});
			// With no prefix records, hideMenus is still empty here, so no custom organisation
			// menu is hidden.
			if(prefixs==null||prefixs.size()==0) {
				LOG.warn("prefixs is null");
				return hideMenus;
			}
			Map<String, String> prefixMap = new HashMap<>(prefixs.size());
			for(DynamicObject dy:prefixs) {
				String numberprefix = dy.getString("numberprefix");
				if(numberprefix!=null&&numberprefix.length()>0) {
					// The prefix is lowercased with ROOT so the page key doesn't vary by locale,
					// e.g. "ABC" gives "haos_cusempposorgrel_abc".
					prefixMap.put(dy.getString("id"), numberprefix.toLowerCase(Locale.ROOT));
				}
			}
			//针对组织视图校验数据权限
			Map<String, List<Long>> dataPermMap = new HashMap<>(secMenus.size());
			for(String secMenu:secMenus) {

				try {
					//获取组织视图
					String pref = prefixMap.get(secMenu);
					String metaPerm = null;
					//判断定制组织的功能权限
					for (String meta : BASE_META_PAGE) {
						meta += "_" + pref;
						boolean has = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), APP_KEY_HOMS, meta, "47150e89000000ac");
						//只校验view权限
						if (has) {
							metaPerm = meta;
							break;
						}
					}

					// No view permission on any page hides the whole group.
					if (metaPerm == null) {
						hideMenus.add(secMenu);
						continue;
					}
					//获取该组织视图下的数据权限
					HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),HR_ORG_VIEW_TYPE,APP_KEY_HOMS,metaPerm,
							"47150e89000000ac",true);
					//无数据权限，则无法点击定制组织
					if (result.hasAllOrgPerm()) {
						dataPermMap.put(secMenu, null);
						continue;
					}
					List<Long> permOrgs = result.getHasPermOrgs();
					if (permOrgs == null || permOrgs.size() == 0) {
						hideMenus.add(secMenu);
					} else {
						dataPermMap.put(secMenu, permOrgs);
					}
				}catch (Exception ex) {
					LOG.error(ex);
				}
			}

			//获取定制组织标识基元数据
			Set<Long> projectIds = endMenus.stream().map(val->Long.valueOf(val)).collect(Collectors.toSet());
			DynamicObjectCollection projectDys = QueryServiceHelper.query(HAOS_CUSTOMSTRUCTPROJECT, "id,org", new QFilter[]{
					new QFilter("id", "in", projectIds)
			});
			// Without project records, only the groups hidden above are returned.
			if(projectDys==null||projectDys.size()==0) {
				LOG.warn("projectDys is null");
				return hideMenus;
			}
			Map<String, Long> projectMap = new HashMap<>(prefixs.size());
			for(DynamicObject dy:projectDys) {
				projectMap.put(dy.getString("id"),dy.getLong("org")); 
			}

			// Second pass: only project tabs not already hidden and under a group with a limited
			// org list are checked.
			for(AppMenuInfo appMenuInfo:menuInfos) {
				String menuId = appMenuInfo.getId(); 
				if(menuId==null||hideMenus.contains(menuId)) {
					continue;
				}
				if(!HAOS_STRUCTPROJECTTAB.equals(appMenuInfo.getFormId())) {
					continue;
				}
				String parentMenuId = appMenuInfo.getParentId();
				//隐藏掉该组织视图下没有数据权限的定制组织标识页面
				List<Long> permOrgs = dataPermMap.get(parentMenuId);

				if(permOrgs==null) {
					continue;
				}
				// A project with no record yields null, which the org list never matches, so the
				// menu is hidden.
				Long org = projectMap.get(menuId);

				// parentRelateMap lists the still-visible projects per group. With projects A and
				// B both lacking, A shrinks the list to one, then B hides the parent.
				if(!permOrgs.contains(org)) {
					hideMenus.add(menuId); 
					String parentId = appMenuInfo.getParentId();				
					List<String> list = parentRelateMap.get(parentId);
					//一个一级分组菜单下无定制组织,隐藏组织菜单
					if(list.size()==1) {
						hideMenus.add(parentId); 
						continue;
					}
					list.remove(menuId);

				}

			}

		}
		LOG.info("customesPoject hideMenus:{}", hideMenus);
		return hideMenus;
	}

}
