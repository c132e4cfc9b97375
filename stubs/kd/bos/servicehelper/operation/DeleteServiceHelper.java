// Stand-in for the platform (kd.bos), not the real one: removes matching objects from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return MemoryStore.delete(entity, filters);
    }
}
