// Stand-in for the Kingdee platform's DBServiceHelper: global ids from the in-memory store's sequence.
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DataStore.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(DataStore.newId());
    }
}
