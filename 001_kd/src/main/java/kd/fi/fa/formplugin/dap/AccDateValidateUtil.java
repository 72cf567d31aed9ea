/*
 * Checks whether a fixed-asset bill's accounting date falls before the current period of its asset
 * book, both before a voucher is generated and before one is deleted. A static map chooses which
 * date field counts as the accounting date for each bill entity; entities not in the map are not
 * checked. Both methods load the bill's date, then read the account book restricted to the "fa"
 * application, taking the org, current-period begin date, validation flag and name from its
 * related-book entries through SELECTFIELDS. When the flag is on and the date is earlier than the
 * begin date, a localized message carrying the book name is produced.
 */
package kd.fi.fa.formplugin.dap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccDateValidateUtil {

    /**
     * Key is the bill entity number and value is the field read as that bill's accounting date;
     * both checks look up this map first.
     */
    public static final Map<String, String> accDateMap = new HashMap<>(10);

    static {
        accDateMap.put("fa_card_fin", "finaccountdate");
        accDateMap.put("fa_change_dept", "changedate");
        accDateMap.put("fa_clearbill", "cleardate");
        accDateMap.put("fa_assetsplitbill", "splitdate");
        accDateMap.put("fa_mergebill", "mergedate");
        accDateMap.put("fa_disposal", "bizdate");
        accDateMap.put("fa_asset_devalue", "businessdate");
        accDateMap.put("fa_lease_rent_settle", "settledate");
        accDateMap.put("fa_depre_sum", "bizdate");
        accDateMap.put("fa_restartrealbill", "restartdate");
    }

    /**
     * Fills resultMap in place, keyed by voucher id, with a message for each voucher whose bill is
     * dated before its book's current period; vouchers that pass or cannot be matched get no
     * entry.
     */
    public static void validateAccDateDelete(String billEntityNumber, Map<Long, Long> billToVch, Map<Long, String> resultMap) {
        Set<Long> voucherIds = new HashSet<>(billToVch.values());
        Set<Long> billIds = billToVch.keySet();
        QFilter[] qFilters;
        qFilters = new QFilter[]{new QFilter("id", QCP.in, voucherIds)};
        // Vouchers are indexed by id so each bill-to-voucher pair can find its voucher's book and
        // org.
        Map<Long, DynamicObject> vouchersMap = QueryServiceHelper.query(
                "gl_voucher", "id,book,org,sourcebill", qFilters)
                .stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        String accDateName = accDateMap.get(billEntityNumber);
        String msg = ResManager.loadKDString("资产账簿%s已结账，禁止删除凭证。",
                "AccDateValidateUtil_1", "bos-ext-fi");
        // Unmapped entities stop here, after only the voucher query, and resultMap stays
        // unchanged.
        if (StringUtils.isEmpty(accDateName)) {
            return;
        }
        qFilters = new QFilter[]{new QFilter("id", QCP.in, billIds)};
        Map<Long, DynamicObject> billMap = QueryServiceHelper.query(billEntityNumber,
                        "id,org," + accDateName,
                        qFilters)
                .stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        // Only books referenced by the loaded vouchers are queried, and the "fa" filter limits
        // them to books used by the fixed-asset application.
        Object[] acctBookIds = vouchersMap.values().stream().map(v -> v.getLong("book")).toArray();
        qFilters = new QFilter[2];
        qFilters[0] = new QFilter("id", QCP.in, acctBookIds);
        qFilters[1] = new QFilter("b_entry.b_app.number", QCP.equals, "fa");
        DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook",
                SELECTFIELDS,
                qFilters);
        Map<Long, List<DynamicObject>> accBookMap = new HashMap<>(accountBooks.size());
        for (DynamicObject accountBook : accountBooks) {
            // The query returns one row per related-book entry, so one book id can give several
            // rows, each with its own org, begin date, flag and name.
            accBookMap.computeIfAbsent(accountBook.getLong("id"), v -> new ArrayList<>())
                    .add(accountBook);
        }
        for (Map.Entry<Long, Long> entry : billToVch.entrySet()) {
            Long bizId = entry.getKey();
            Long voucherId = entry.getValue();
            DynamicObject bill = billMap.get(bizId);
            DynamicObject voucher = vouchersMap.get(voucherId);
            // Pairs with a bill or voucher that the queries did not return are skipped without a
            // message.
            if (bill == null || voucher == null) {
                continue;
            }
            long bookId = voucher.getLong("book");
            List<DynamicObject> bizBooks = accBookMap.get(bookId);
            if (bizBooks == null || bizBooks.isEmpty()) {
                continue;
            }
            // Keeps only the entries whose org equals the voucher's org; for example, a book with
            // entries for two orgs leaves the single row matching the voucher.
            List<DynamicObject> curBizBooks = bizBooks.stream().filter(v -> voucher.getLong("org") == v.getLong("org"))
                    .collect(Collectors.toList());
            if (curBizBooks.isEmpty()) {
                continue;
            }
            // If several entries share the org, only the first row returned is checked.
            DynamicObject bizBook = curBizBooks.get(0);
            if (bizBook == null || !Boolean.TRUE.equals(bizBook.getBoolean("accdatevalidate"))) {
                continue;
            }
            Date accDate = bill.getDate(accDateName);
            Date curBeingDate = bizBook.getDate("begindate");
            // A date earlier than the current period's begin date lies in a closed period, so
            // deleting that voucher is reported as blocked.
            if (accDate.before(curBeingDate)) {
                resultMap.put(voucherId, String.format(msg, bizBook.getString("name")));
            }
        }
    }

    /**
     * Returns the formatted message when the bill's date precedes the matching book's current
     * period, and null when the entity is unmapped, the bill or book is not found, or validation
     * is off.
     */
    public static String validateAccDateCreate(String billEntityNumber, Long billId, Long acctBookId, Long orgId) {
        String accDateName = accDateMap.get(billEntityNumber);
        String result = ResManager.loadKDString("资产账簿%s已结账，禁止生成凭证。",
                "AccDateValidateUtil_0", "bos-ext-fi");
        if (StringUtils.isNotEmpty(accDateName)) {
            QFilter[] qFilters;
            DynamicObject bill;
            qFilters = new QFilter[]{new QFilter("id", QCP.equals, billId)};
            bill = QueryServiceHelper.queryOne(billEntityNumber,
                    "id,org," + accDateName,
                    qFilters);
            if (bill == null) {
                return null;
            }

            qFilters = new QFilter[3];
            qFilters[0] = new QFilter("id", QCP.equals, acctBookId);
            qFilters[1] = new QFilter("b_entry.b_app.number", QCP.equals, "fa");
            // This filter picks the related-book entry for the given org, so the org, begin date,
            // flag and name read below belong to that entry.
            qFilters[2] = new QFilter("b_entry.b_relatebook.fbasedataid.org", QCP.equals, orgId);
            DynamicObject bizBook = QueryServiceHelper.queryOne("gl_accountbook",
                    SELECTFIELDS,
                    qFilters);
            // The flag must be exactly TRUE; a false or null value lets creation go ahead.
            if (bizBook != null && Boolean.TRUE.equals(bizBook.getBoolean("accdatevalidate"))) {
                Date accDate = bill.getDate(accDateName);
                Date curBeingDate = bizBook.getDate("begindate");
                if (accDate.before(curBeingDate)) {
                    return String.format(result, bizBook.getString("name"));
                }
            }
        }
        return null;
    }


    /**
     * The aliases org, begindate, accdatevalidate and name are the keys both methods read from
     * each returned row.
     */
    private static final String SELECTFIELDS =
            "id,"
                    + "b_entry.b_relatebook.fbasedataid.org org,"
                    + "b_entry.b_relatebook.fbasedataid.curperiod.begindate begindate,"
                    + "b_entry.b_relatebook.fbasedataid.accdatevalidate accdatevalidate,"
                    + "b_entry.b_relatebook.fbasedataid.depreuse.name name";
}
