package kd.bos.dataentity.entity;

/** Stand-in for the host platform's data entity base: anything with a primary key. */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
