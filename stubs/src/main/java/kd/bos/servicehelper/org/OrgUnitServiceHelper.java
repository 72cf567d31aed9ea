// Stand-in for the Kingdee platform's OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** The platform's root organisation. */
    private static final long ROOT_ORG_ID = 100000L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }

    /**
     * The orgs under the given ones in an org view (its number, e.g. "10"), at any depth, from the org structure in
     * the store (bos_org_structure rows: view, org, parent); the given orgs too when includeSelf.
     */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Deque<Long> parents = new ArrayDeque<>(orgIds);
        while (!parents.isEmpty()) {
            Long parent = parents.poll();
            for (DynamicObject row : DataStore.select("bos_org_structure",
                    new QFilter[]{new QFilter("view", "=", viewType), new QFilter("parent", "=", parent)})) {
                Long org = row.getLong("org");
                if (result.add(org) || !includeSelf) {
                    parents.add(org);
                }
            }
        }
        return new ArrayList<>(result);
    }
}
