// Stand-in for the Kingdee platform's SequenceReader: new primary keys for a table, from the stand-in's
// database id sequence.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {

    public SequenceReader(DBRoute dbRoute) {
    }

    public Long[] getSequences(Long[] sequences, String tableName, int count) {
        long[] ids = DB.genLongIds(tableName, count);
        Long[] result = sequences != null && sequences.length >= count ? sequences : new Long[count];
        for (int i = 0; i < count; i++) {
            result[i] = ids[i];
        }
        return result;
    }
}
