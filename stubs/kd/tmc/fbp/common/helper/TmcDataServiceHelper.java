// Stand-in for the treasury layer (kd.tmc.fbp), not the real one: reads and writes the in-memory
// store. Loads give whole fresh copies (select lists are ignored), loadSingle null when nothing
// matches; save stores copies and gives objects and rows without an id a new one.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, select, filters);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = MemoryStore.find(entity, filters, orderBy);
        return found.subList(0, top < 0 ? found.size() : Math.min(top, found.size())).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return Arrays.stream(ids).map(id -> MemoryStore.get(type.getName(), id)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        for (DynamicObject obj : load(ids, new DynamicObjectType(entity))) {
            objs.put(obj.getPkValue(), obj);
        }
        return objs;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return MemoryStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return MemoryStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return MemoryStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.find(entity, filters, null).isEmpty();
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        Arrays.stream(objs).forEach(MemoryStore::save);
        return objs;
    }

    public static DynamicObject clone(DynamicObject obj) {
        return MemoryStore.copy(obj);
    }
}
