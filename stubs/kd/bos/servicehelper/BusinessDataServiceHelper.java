// Stand-in for the platform (kd.bos), not the real one: loads whole objects from the in-memory
// store (select lists are ignored); loadSingle gives null when nothing matches.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return MemoryStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.find(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return MemoryStore.find(entity, filters, null).toArray(new DynamicObject[0]);
    }
}
