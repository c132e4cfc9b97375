// Stand-in for the platform (kd.bos), not the real one: one plain model over a DynamicObject. A
// field with a row index belongs to the first of the given entries whose row carries it (else the
// first entry), and getValue/setValue act on that row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class PlainDataModel implements IDataModel {

    private final DynamicObject data;
    private final String[] entryKeys;

    public PlainDataModel(DynamicObject data, String... entryKeys) {
        this.data = data;
        this.entryKeys = entryKeys;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return data.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return data.getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public Object getValue(String field, int row) {
        return rowOf(field, row).get(field);
    }

    @Override
    public void setValue(String field, Object value, int row) {
        rowOf(field, row).set(field, value);
    }

    private DynamicObject rowOf(String field, int row) {
        for (String entryKey : entryKeys) {
            DynamicObject entryRow = getEntryRowEntity(entryKey, row);
            if (entryRow.containsProperty(field)) {
                return entryRow;
            }
        }
        return getEntryRowEntity(entryKeys[0], row);
    }
}
