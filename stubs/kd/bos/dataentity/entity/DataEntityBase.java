// Stand-in for the platform (kd.bos), not the real one: the base of data objects.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
