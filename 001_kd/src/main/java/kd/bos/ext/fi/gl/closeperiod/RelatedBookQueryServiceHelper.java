/*
 * Resolves links between general-ledger account books (gl_accountbook) and the business books or
 * accounting organizations bound to them, in both directions. queryGlAccountBook goes from a
 * business book, or failing that an organization, to the ids of enabled ledger books through ORM
 * queries on the binding entries. queryAllBizAccountBook goes from one ledger book back to every
 * bound app and its related ids by loading the book and walking its two entry collections. Both
 * methods are static and keep no state.
 */
package kd.bos.ext.fi.gl.closeperiod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据业务账簿ID查询对应的总账账簿，根据总账账簿ID 查询对应的租户信息
 */
public class RelatedBookQueryServiceHelper {
    /**
     * 根据业务账簿 查询对应的总账账簿
     *
     * @param appNumId         应用ID
     * @param bizAccountBookId 业务账簿ID
     * @param bizOrgId         会计组织
     * @return 总账账簿ID集合
     */
    public static Set<Long> queryGlAccountBook(String appNumId,
                                               long bizAccountBookId,
                                               long bizOrgId) {
        // The book binding is tried first; a non-positive id skips it, and an empty result falls
        // through to the organization lookup below instead of returning.
        if (bizAccountBookId > 0) {
            QFilter qFilter = new QFilter("b_entry.b_app", QCP.equals, appNumId);
            qFilter.and(new QFilter("b_entry.b_relatebook.fbasedataid", QCP.equals, bizAccountBookId));
            // Only ledger books whose enable field is "1" match; disabled books are never returned
            // by either query.
            qFilter.and(new QFilter("enable", QCP.equals, "1"));
            DynamicObjectCollection glAccountCols = QueryServiceHelper.query(
                    "gl_accountbook", "id",
                    new QFilter[]{qFilter});
            if (glAccountCols != null && !glAccountCols.isEmpty()) {
                // Ids are gathered into a set, so a ledger book matched through several entry rows
                // appears once.
                return glAccountCols.stream()
                        .map(r -> r.getLong("id"))
                        .collect(Collectors.toSet());
            }
        }


        // Reached when the book lookup was skipped or found nothing; for example bizAccountBookId
        // 0 and bizOrgId 5 runs only this org-based query.
        if (bizOrgId > 0) {
            QFilter qFilter = new QFilter("o_entry.o_app", QCP.equals, appNumId);
            qFilter.and(new QFilter("o_entry.o_relateorg.fbasedataid", QCP.equals, bizOrgId));
            qFilter.and(new QFilter("enable", QCP.equals, "1"));
            DynamicObjectCollection glAccountCols = QueryServiceHelper.query(
                    "gl_accountbook", "id",
                    new QFilter[]{qFilter});
            if (glAccountCols != null && !glAccountCols.isEmpty()) {
                return glAccountCols.stream()
                        .map(r -> r.getLong("id"))
                        .collect(Collectors.toSet());
            }
        }
        // Neither lookup matched, or both ids were non-positive: an empty mutable set, never null.
        return new HashSet<>();
    }

    /**
     * 根据总账账簿 查询对应的所有租户信息
     *
     * @param glAccountBook 总账账簿ID
     * @return 关联的业务组织或者账簿
     */
    public static Map<String, List<Long>> queryAllBizAccountBook(long glAccountBook) {
        //返回结果
        Map<String, List<Long>> resultMap = new HashMap<>();
        //过滤条件
        QFilter qFilter = new QFilter("id", QCP.equals, glAccountBook);
        DynamicObject accountbook = BusinessDataServiceHelper.loadSingle("gl_accountbook", new QFilter[]{qFilter});
        // An unknown ledger book id yields an empty map rather than null.
        if (accountbook == null) {
            return resultMap;
        }
        //查询业务账簿绑定信息
        DynamicObjectCollection bEntry = accountbook.getDynamicObjectCollection("b_entry");
        for (DynamicObject row : bEntry) {
            DynamicObject bApp = row.getDynamicObject("b_app");
            // Rows with no app set are skipped, since the app number is the map key.
            if (bApp == null) {
                continue;
            }
            DynamicObjectCollection relBookCols = row.getDynamicObjectCollection("b_relatebook");
            List<Long> bookList = relBookCols.stream()
                    .map(r -> r.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            // Keyed by app number; a later row with the same app number replaces the earlier list.
            resultMap.put(bApp.getString("number"), bookList);
        }

        //查询业务组织绑定信息
        DynamicObjectCollection oEntry = accountbook.getDynamicObjectCollection("o_entry");
        for (DynamicObject row : oEntry) {
            DynamicObject oApp = row.getDynamicObject("o_app");
            if (oApp == null) {
                continue;
            }
            DynamicObjectCollection relOrgCols = row.getDynamicObjectCollection("o_relateorg");
            List<Long> orgList = relOrgCols.stream()
                    .map(r -> r.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            // Organization lists go into the same map after the book lists, so when one app number
            // appears in both entries the org id list wins.
            resultMap.put(oApp.getString("number"), orgList);
        }
        return resultMap;
    }
}
