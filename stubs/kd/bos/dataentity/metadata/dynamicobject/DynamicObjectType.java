// Stand-in for the platform (kd.bos), not the real one: an entity type is its name; there is no schema.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return "t_" + name;
    }

    public DynamicCollectionProperty getProperty(String propName) {
        return new DynamicCollectionProperty(new DynamicObjectType(name + "." + propName));
    }
}
