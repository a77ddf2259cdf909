// Stand-in for the Kingdee Cosmic platform's DynamicComplexProperty: a field holding one row of another type (a reference).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private IDataEntityType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicComplexProperty(String name, IDataEntityType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    @Override
    public IDataEntityType getComplexType() {
        return complexType;
    }

    public void setComplexType(IDataEntityType complexType) {
        this.complexType = complexType;
    }
}
