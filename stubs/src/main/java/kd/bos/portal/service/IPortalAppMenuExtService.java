// Stand-in for the Kingdee platform's IPortalAppMenuExtService: the portal asks it which menus of the apps to hide for a user.
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuExtService {

    Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap);
}
