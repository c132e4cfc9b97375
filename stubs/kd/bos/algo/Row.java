// Stand-in for the platform (kd.bos), not the real one: one row of a DataSet; getters convert as
// DynamicObject's do.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Row {

    private final DynamicObject values = new DynamicObject(new DynamicObjectType("row"));

    Row(Map<String, Object> row) {
        row.forEach(values::set);
    }

    public Long getLong(String field) {
        return values.getLong(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return values.getBigDecimal(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }
}
