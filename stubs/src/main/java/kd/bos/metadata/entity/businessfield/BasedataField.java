// Stand-in for the Kingdee Cosmic platform's BasedataField: a base-data reference field definition (referenced
// entity, shown field, and the referenced fields it also loads).
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {

    private String baseEntityId;
    private String displayProp;
    private final List<RefProp> refProps = new ArrayList<>();

    /** The metadata id of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }
}
