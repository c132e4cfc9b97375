// Stand-in for the platform (kd.bos), not the real one: the data model a form hands in.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    Object getValue(String field, int row);

    void setValue(String field, Object value, int row);
}
