// Stand-in for the Kingdee platform's BFTrackerServiceHelper: the links between source and target bills. The
// BOTP tracker is not here: the host records links (addLink, the stand-in's setter, by bill or by entry row) and
// the finders read them; a row (BFRow) is the target row with its source row.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerServiceHelper {

    private static final List<Object[]> LINKS = new CopyOnWriteArrayList<>();

    public static void addLink(String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        LINKS.add(new Object[]{sourceEntity, sourceId, targetEntity, targetId});
    }

    /** A link between an entry row of a source bill and an entry row of a target bill (the stand-in's setter). */
    public static void addLink(String sourceEntity, Long sourceId, Long sourceEntryId, String targetEntity,
                               Long targetId, Long targetEntryId) {
        LINKS.add(new Object[]{sourceEntity, sourceId, targetEntity, targetId, sourceEntryId, targetEntryId});
    }

    /** The rows of the bills' direct target bills, by source bill id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        return findRows(entityNumber, billIds, 0);
    }

    /** The rows of the bills' direct source bills, by target bill id. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
        return findRows(entityNumber, billIds, 2);
    }

    /** The links of the entry rows of the bills to their source rows. */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
                                               OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        for (List<BFRow> billRows : findRows(entityNumber, billIds, 2).values()) {
            for (BFRow row : billRows) {
                if (Arrays.asList(entryIds).contains(row.getId().getEntryId())) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static Map<Long, List<BFRow>> findRows(String entityNumber, Long[] billIds, int from) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (Object[] link : LINKS) {
            if (!link[from].equals(entityNumber) || !Arrays.asList(billIds).contains(link[from + 1])) {
                continue;
            }
            Long sourceEntry = link.length > 4 ? (Long) link[4] : null;
            Long targetEntry = link.length > 4 ? (Long) link[5] : null;
            BFRowId source = new BFRowId(TableDefine.of((String) link[0]).getTableId(), (Long) link[1], sourceEntry);
            BFRowId target = new BFRowId(TableDefine.of((String) link[2]).getTableId(), (Long) link[3], targetEntry);
            result.computeIfAbsent((Long) link[from + 1], k -> new ArrayList<>()).add(new BFRow(target, source));
        }
        return result;
    }

    public static void reset() {
        LINKS.clear();
    }

    /** The target bills of the bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return find(entityNumber, billIds, 0);
    }

    /** The source bills of the bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return find(entityNumber, billIds, 2);
    }

    private static Map<String, HashSet<Long>> find(String entityNumber, Long[] billIds, int from) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (Object[] link : LINKS) {
            for (Long id : billIds) {
                if (link[from].equals(entityNumber) && link[from + 1].equals(id)) {
                    result.computeIfAbsent((String) link[2 - from], k -> new HashSet<>()).add((Long) link[3 - from]);
                }
            }
        }
        return result;
    }
}
