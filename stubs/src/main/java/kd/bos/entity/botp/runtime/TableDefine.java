// Stand-in for the Kingdee platform's TableDefine: the main table of an entity in the BOTP links, by table id.
// Each entity gets its table id the first time it is named (of).
package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TableDefine {

    private static final Map<String, TableDefine> BY_ENTITY = new ConcurrentHashMap<>();

    private static final Map<Long, TableDefine> BY_ID = new ConcurrentHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(1000L);

    private final Long tableId;

    private final String entityNumber;

    private TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public static TableDefine of(String entityNumber) {
        return BY_ENTITY.computeIfAbsent(entityNumber, k -> {
            TableDefine define = new TableDefine(IDS.incrementAndGet(), k);
            BY_ID.put(define.tableId, define);
            return define;
        });
    }

    public static TableDefine byId(Long tableId) {
        return BY_ID.get(tableId);
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
