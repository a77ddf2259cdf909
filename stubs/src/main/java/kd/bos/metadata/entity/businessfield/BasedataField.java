// Stand-in for the Kingdee Cosmic platform's BasedataField: a base-data reference field definition (referenced
// entity, shown field, and the referenced fields it also loads).
package kd.bos.metadata.entity.businessfield;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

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

    /**
     * The design-time metadata of the referenced entity: as designed here; for an entity of the platform's (listed in
     * bos_entityobject) one with a field for each property of its runtime type (key and display name, a reference
     * field for a reference). Null when the entity is not listed.
     */
    public EntityMetadata getRefBaseEntityMeta() {
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(baseEntityId, MetaCategory.Entity);
        if (meta != null) {
            return meta;
        }
        meta = (EntityMetadata) MetadataDao.readRuntimeMeta(baseEntityId, MetaCategory.Entity);
        MainEntityType refType = EntityMetadataCache.getDataEntityTypeById(baseEntityId);
        if (meta == null || refType == null) {
            return meta;
        }
        for (IDataEntityProperty prop : refType.getProperties()) {
            Field<?> field = new TextField();
            if (prop instanceof BasedataProp) {
                BasedataField refField = new BasedataField();
                refField.setBaseEntityId(MetadataDao.getIdByNumber(((BasedataProp) prop).getBaseEntityId(),
                        MetaCategory.Entity));
                field = refField;
            }
            field.setKey(prop.getName());
            field.setName(prop.getDisplayName() != null ? prop.getDisplayName() : new LocaleString(prop.getName()));
            field.setEntityMetadata(meta);
            meta.getItems().add(field);
        }
        return meta;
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
