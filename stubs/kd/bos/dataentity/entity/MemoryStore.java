// Stand-in for the platform (kd.bos), not the real one: the one in-memory store behind every
// service of the stand-in. Objects are kept per entity name by id, as copies; a field that holds
// another stored object keeps a reference to it, which is read afresh whenever it is read. A query's
// filters must all be met by one and the same row of each entry (the first step of a path that is a
// collection of rows) that they name; an entry with no rows is tested as it is.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100_000L);

    /** A field's reference to a stored object. */
    static final class Ref {
        final String entity;
        final long id;

        Ref(String entity, long id) {
            this.entity = entity;
            this.id = id;
        }

        DynamicObject load() {
            return get(entity, id);
        }
    }

    private MemoryStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Gives the object and its rows new ids where they have none, and stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        DATA.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put(obj.getLong("id"), copy(obj, true));
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        for (Object value : obj.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::assignIds);
            }
        }
    }

    /** A copy of a stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject stored = DATA.getOrDefault(entity, Map.of()).get(DynamicObject.toNumber(pk).longValue());
        return stored == null ? null : copy(stored, false);
    }

    /** Copies of the stored objects that match every filter, sorted by "path [asc|desc], ...". */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        QFilter[] all = filters == null ? new QFilter[0] : filters;
        Set<String> heads = new HashSet<>();
        Arrays.stream(all).filter(Objects::nonNull).forEach(filter -> filter.heads(heads));
        for (DynamicObject obj : stored(entity)) {
            DynamicObject loaded = copy(obj, false);
            if (views(loaded, heads).stream().anyMatch(view -> Arrays.stream(all).allMatch(f -> f == null || f.test(view)))) {
                found.add(loaded);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.trim().split("\\s*,\\s*")) {
                String[] parts = item.split("\\s+");
                Comparator<DynamicObject> byItem = (a, b) -> QFilter.compare(QFilter.first(a, parts[0]), QFilter.first(b, parts[0]));
                byItem = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byItem.reversed() : byItem;
                order = order == null ? byItem : order.thenComparing(byItem);
            }
            found.sort(order);
        }
        return found;
    }

    /**
     * The object once for each choice of one row in every named entry that has rows, as a database
     * joins them. The views share the object's values and are only read.
     */
    private static List<DynamicObject> views(DynamicObject obj, Set<String> entries) {
        List<DynamicObject> views = List.of(obj);
        for (String entry : entries) {
            Object value = obj.get(entry);
            if (!(value instanceof DynamicObjectCollection) || ((DynamicObjectCollection) value).isEmpty()) {
                continue;
            }
            DynamicObjectCollection allRows = (DynamicObjectCollection) value;
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject view : views) {
                for (DynamicObject row : allRows) {
                    DynamicObject one = new DynamicObject(view.getDynamicObjectType());
                    one.values.putAll(view.values);
                    DynamicObjectCollection rows = new DynamicObjectCollection(allRows.itemType, one);
                    rows.add(row);
                    one.values.put(entry, rows);
                    next.add(one);
                }
            }
            views = next;
        }
        return views;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters, null);
        found.forEach(obj -> DATA.get(entity).remove(obj.getLong("id")));
        return found.size();
    }

    /** The stored objects themselves, for a statement that changes them in place. */
    public static synchronized Collection<DynamicObject> stored(String entity) {
        return new ArrayList<>(DATA.getOrDefault(entity, Map.of()).values());
    }

    public static DynamicObject copy(DynamicObject obj) {
        return copy(obj, false);
    }

    private static DynamicObject copy(DynamicObject obj, boolean toStore) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        obj.values.forEach((name, value) -> copy.values.put(name, copyValue(value, copy, toStore)));
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject parent, boolean toStore) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).itemType, parent);
            ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row, toStore)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            String entity = obj.getDynamicObjectType().getName();
            if (toStore && DATA.getOrDefault(entity, Map.of()).containsKey(obj.getLong("id"))) {
                return new Ref(entity, obj.getLong("id"));
            }
            return copy(obj, toStore);
        }
        return value;
    }
}
