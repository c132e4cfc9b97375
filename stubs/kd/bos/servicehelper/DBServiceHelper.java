// Stand-in for the platform (kd.bos), not the real one: ids from the store's one sequence.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.MemoryStore;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.newId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return MemoryStore.newId();
    }
}
