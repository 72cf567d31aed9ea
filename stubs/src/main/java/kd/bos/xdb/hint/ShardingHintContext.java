// Stand-in for the Kingdee platform's ShardingHintContext: hints which shards of a table a statement touches.
// The one H2 database has no shards: the hint is kept while it is set and has no other effect.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {

    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

    private final String table;

    private final ShardingHintCondition[] conditions;

    private ShardingHintContext(String table, ShardingHintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext(table, conditions);
    }

    public void set() {
        CURRENT.set(this);
    }

    @Override
    public void close() {
        CURRENT.remove();
    }

    public static class ShardingHintCondition {

        private final String field;

        private final FilterType filterType;

        private final Object value;

        public ShardingHintCondition(String field, FilterType filterType, Object value) {
            this.field = field;
            this.filterType = filterType;
            this.value = value;
        }
    }
}
