// Stand-in for the Kingdee Cosmic platform's EntityType: an entity type (main entity or entry) with its display name and primary key.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;

public class EntityType extends DynamicObjectType {

    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /**
     * The primary key field, declared on first use: text keys give a VarcharProp, all others (ids from the one
     * sequence) a LongProp. A key field already seen with plain values is replaced in place by the typed one.
     */
    public synchronized ISimpleProperty getPrimaryKey() {
        String pkName = getPrimaryKeyName();
        IDataEntityProperty current = getProperties().get(pkName);
        if (current instanceof ISimpleProperty) {
            return (ISimpleProperty) current;
        }
        DynamicProperty pk;
        if (current != null && String.class.equals(current.getPropertyType())) {
            pk = new VarcharProp();
        } else {
            pk = new LongProp();
        }
        pk.setName(pkName);
        pk.setAlias(pkName);
        pk.setParent(this);
        if (current == null) {
            getProperties().add(pk);
        } else {
            getProperties().set(getProperties().indexOf(current), pk);
        }
        return (ISimpleProperty) pk;
    }
}
