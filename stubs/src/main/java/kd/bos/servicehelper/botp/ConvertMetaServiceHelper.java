// Stand-in for the Kingdee platform's ConvertMetaServiceHelper: the BOTP metadata of entities. The host holds the
// link settings (setLinkSet, the stand-in's setter); an entity without any has none.
package kd.bos.servicehelper.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.LinkSetElement;

public class ConvertMetaServiceHelper {

    private static final Map<String, LinkSetElement> LINK_SETS = new ConcurrentHashMap<>();

    public static void setLinkSet(String entityNumber, LinkSetElement linkSet) {
        LINK_SETS.put(entityNumber, linkSet);
    }

    public static LinkSetElement loadLinkSet(String entityNumber) {
        return LINK_SETS.get(entityNumber);
    }
}
