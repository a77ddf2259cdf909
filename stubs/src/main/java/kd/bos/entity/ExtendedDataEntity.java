// Stand-in for the Kingdee Cosmic platform's ExtendedDataEntity: one data entity of an operation, as validators see it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("number");
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
