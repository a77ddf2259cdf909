// Stand-in for the Kingdee Cosmic platform's BasedataProp: a reference field to rows of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty implements IBasedataField, IComplexProperty {

    private IDataEntityType complexType;

    public BasedataProp() {
    }

    public BasedataProp(String name, IDataEntityType complexType) {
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

    public String getBaseEntityId() {
        return complexType == null ? null : complexType.getName();
    }

    /** The entity type of the referenced rows: the registered type of that entity when the field names one. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        if (complexType != null && complexType.getName() != null) {
            return EntityMetadataCache.getDataEntityType(complexType.getName());
        }
        return (DynamicObjectType) complexType;
    }
}
