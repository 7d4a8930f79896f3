package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's bill under validation: the bill and its place in the operation. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int index;

    public ExtendedDataEntity(DynamicObject dataEntity, int index) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The bill's id, or its place in the operation when it has none yet. */
    public Object getBillPkId() {
        return dataEntity.getPkValue() != null ? dataEntity.getPkValue() : "#" + index;
    }
}
