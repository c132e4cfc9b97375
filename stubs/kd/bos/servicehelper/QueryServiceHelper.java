// Stand-in for the platform (kd.bos), not the real one: queries of the in-memory store. query gives
// flat rows of "path [alias]" items, an object as its id and one row per element of a collection
// on the way (none gives one row with null); queryDataSet evaluates expressions instead.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        String[] items = select.trim().split("\\s*,\\s*");
        for (DynamicObject obj : MemoryStore.find(entity, filters, orderBy)) {
            List<DynamicObject> objRows = new ArrayList<>();
            objRows.add(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)));
            for (String item : items) {
                String[] parts = item.split("\\s+");
                List<Object> values = QFilter.values(obj, parts[0]);
                List<DynamicObject> next = new ArrayList<>();
                for (DynamicObject row : objRows) {
                    for (Object value : values.isEmpty() ? Collections.singletonList(null) : values) {
                        DynamicObject copy = MemoryStore.copy(row);
                        copy.set(parts[parts.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                        next.add(copy);
                    }
                }
                objRows = next;
            }
            rows.addAll(objRows);
        }
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        List<Function<String, Object>> sources = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.find(entity, filters, orderBy)) {
            sources.add(path -> QFilter.first(obj, path));
        }
        return DataSet.select(sources, select.split(","));
    }
}
