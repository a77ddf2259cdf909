// Stand-in for the Kingdee Cosmic platform's MulBasedataProp: a multi-select base-data field, stored as rows whose
// "fbasedataid" field references the chosen base-data rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    private String baseEntityId;

    /** The base-data entity the chosen rows belong to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
