// Stand-in for the platform (kd.bos), not the real one: any entity name is a type.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
