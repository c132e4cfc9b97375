// Stand-in for the platform (kd.bos), not the real one: a field whose value is a collection of rows.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
