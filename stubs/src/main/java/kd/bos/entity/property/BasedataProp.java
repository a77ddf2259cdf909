// Stand-in for the Kingdee Cosmic platform's BasedataProp: a reference field to rows of another entity, with the
// companion field holding the referenced id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField {

    private boolean mustInput;
    private int features;
    private String baseEntityId;
    private String displayProp;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;
    private String layoutId;

    public BasedataProp() {
    }

    public BasedataProp(String name, IDataEntityType complexType) {
        super(name, complexType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The field's features as the bit set of FeatureOption values. */
    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    /** The referenced entity: as set, else the name of the referenced type. */
    public String getBaseEntityId() {
        if (baseEntityId != null) {
            return baseEntityId;
        }
        return getComplexType() == null ? null : getComplexType().getName();
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The list layout its F7 opens with; null: the base entity's own list. */
    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The companion field holding the referenced row's id ("<name>_id"). */
    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName != null ? refIdPropName : getName() + "_id";
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    /** The entity type of the referenced rows: the registered type of that entity when the field names one. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        String entity = getBaseEntityId();
        if (entity != null) {
            return EntityMetadataCache.getDataEntityType(entity);
        }
        return (DynamicObjectType) getComplexType();
    }
}
