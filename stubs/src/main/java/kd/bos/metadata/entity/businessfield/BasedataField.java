// Stand-in for the Kingdee Cosmic platform's BasedataField: a base-data reference field definition (referenced
// entity, shown field, and the referenced fields it also loads).
package kd.bos.metadata.entity.businessfield;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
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

    /** The names of the referenced fields the reference loads (a new list). */
    public List<String> getRuntimeRefProps() {
        List<String> names = new ArrayList<>(refProps.size());
        for (RefProp refProp : refProps) {
            names.add(refProp.getName());
        }
        return names;
    }

    /** The design-time metadata of the referenced entity, or null when it was not designed here. */
    public EntityMetadata getRefBaseEntityMeta() {
        return (EntityMetadata) MetadataDao.readMeta(baseEntityId, MetaCategory.Entity);
    }

    /** The column holds the referenced row's id: text when that entity's key is text, else a long. */
    @Override
    public int getFieldDBType() {
        MainEntityType refType = EntityMetadataCache.getDataEntityTypeById(baseEntityId);
        if (refType != null) {
            ISimpleProperty pk = refType.getPrimaryKey();
            if (String.class.equals(pk.getPropertyType())) {
                return Types.VARCHAR;
            }
        }
        return Types.BIGINT;
    }
}
