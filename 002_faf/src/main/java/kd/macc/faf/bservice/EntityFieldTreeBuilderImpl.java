/*
 * Collects the fields of one entity that fit a match configuration into an ordered map from field
 * path to display path. setParam turns a MatchParam into a GetVDimension filter and immediately
 * calls build. build clears the map, checks the primary key, then walks all fields: direct matches
 * first, then base data and referenced-bill fields expanded into the fields of their target
 * entity. Expansion stops at the param's match level and never follows more than two references.
 * getMap returns the map itself, which each setParam refills.
 */
package kd.macc.faf.bservice;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.LogFactory;
import kd.macc.faf.designer.getv.GetVDimension;

public class EntityFieldTreeBuilderImpl {
    private final MainEntityType dataEntityType;
    /**
     * Insertion-ordered; a key matched again keeps its first position but takes the later display
     * name.
     */
    private final Map<String, String> map;
    private GetVDimension dimension;
    private MatchParam param;

    public EntityFieldTreeBuilderImpl(String entityNumber) {
        this.map = new LinkedHashMap<>();
        dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * Returns the part before the first dot only when it names an entity of this bill, e.g.
     * "entryentity.qty" gives "entryentity" if that entry exists; head fields and unknown prefixes
     * give null.
     */
    public String parseEntryEntity(String fieldKey) {
        if (fieldKey == null)
            return null;
        if (fieldKey.contains(".")) {
            String substring = fieldKey.substring(0, fieldKey.indexOf("."));
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            if (allEntities.containsKey(substring)) {
                return substring;
            }
        }
        return null;
    }

    public void build() {
        // build relies on dimension and param, which only setParam assigns, so it must run after
        // setParam. A matching primary key is labelled with its display name, or with its name
        // when it has none.
        this.map.clear();
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        if (dimension.match(primaryKey)) {
            map.put(primaryKey.getName(), primaryKey.getDisplayName() != null ? primaryKey.getDisplayName().toString() : primaryKey.getName());
        }
        matchAndPut(this.dataEntityType.getAllFields());

    }

    private void matchAndPut(Map<String, IDataEntityProperty> allFields) {
        // Two passes, so all directly matching fields enter the map before any expanded path.
        // Expansion starts at level 1 for every usable base data or referenced-bill field, whether
        // or not that field itself matched.
        final Collection<IDataEntityProperty> properties = allFields.values();
        for (IDataEntityProperty property : properties) {
            if (isUsed(property)) {
                EntityProppertyPath propertyPath = EntityUtils.getEntityProppertyPath(property);
                if (dimension.match(property)) {
                    this.map.put(propertyPath.getName(), propertyPath.getDisplayName());
                }
            }
        }

        for (IDataEntityProperty property : properties) {
            if (isUsed(property)) {
                EntityProppertyPath propertyPath = EntityUtils.getEntityProppertyPath(property);
                if (property instanceof DynamicComplexProperty) {
                    expandedDynamicComplexProperty((DynamicComplexProperty) property, propertyPath, 1);
                }
            }
        }
    }

    private boolean isUsed(IDataEntityProperty property) {
        // 排除 多选基础资料
        if (property instanceof MulBasedataProp)
            return false;
        // 排除 多类别基础资料
        if (property instanceof ItemClassProp)
            return false;
        // 排除 弹性域
        if (property instanceof FlexProp)
            return false;

        // Entry membership and the head switch come from the param through validEntryAndHead.
        if (!validEntryAndHead(property))
            return false;
        // 排除没有标题或别名的字段
        return property.getDisplayName() != null
                && StringUtils.isNotEmpty(property.getDisplayName().toString())
                && StringUtils.isNotEmpty(property.getAlias());
    }

    private void expandedDynamicComplexProperty(DynamicComplexProperty prop, EntityProppertyPath propertyPath, int level) {
        // Levels above the param's match level are not expanded; with match level 0, no reference
        // is followed.
        if (level > this.param.getMatchLevel())
            return;
        // Only base data and referenced-bill properties lead to another entity; other complex
        // properties are not followed.
        if (prop instanceof ItemClassProp)
            return;
        if (prop instanceof BasedataProp) {
            expandedEntityId(((BasedataProp) prop).getBaseEntityId(), propertyPath, level);
        } else if (prop instanceof RefBillProp) {
            expandedEntityId(((RefBillProp) prop).getBillEntityId(), propertyPath, level);
        }
    }

    private void expandedEntityId(String baseEntityId, EntityProppertyPath propertyPath, int level) {
        if (StringUtils.isEmpty(baseEntityId))
            return;
        // When the dimension targets BigDecimalType, referenced entities are not searched, so only
        // the bill's own fields can match.
        if (DateType.BigDecimalType == this.dimension.getDataType())
            return;
        Collection<IDataEntityProperty> properties;
        // A target entity whose metadata cannot be loaded is logged and skipped, so the rest of
        // the tree still builds.
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            properties = dataEntityType.getFields().values();
        } catch (Exception ex) {
            LogFactory.getLog(EntityFieldTreeBuilderImpl.class).error("pa.exception", ex);
            return;
        }
        for (IDataEntityProperty property : properties) {
            // Nested fields are filtered by dimension.isUsable instead of isUsed, so the entry and
            // head rules apply only to the bill's own fields.
            if (!this.dimension.isUsable(property)) continue;
            String separator = ".";
            EntityProppertyPath nextPath = propertyPath.nextPath(separator, property);
            // A nested field is recorded under its dotted chain, e.g. customer.name, unless the
            // path's exclude set covers its class.
            if (dimension.match(property) && !nextPath.isExclude(property)) {
                this.map.put(nextPath.getName(), nextPath.getDisplayName());
            }

            // Recursion goes on only from level 1, so at most two references are followed, e.g.
            // material.group.name, even when the match level is higher.
            if (level < 2) {
                if (property instanceof DynamicComplexProperty) {
                    expandedDynamicComplexProperty((DynamicComplexProperty) property, nextPath, (level + 1));
                }
            }

        }

    }

    private boolean validEntryAndHead(IDataEntityProperty property) {
        // Sub-entry fields are always rejected. Entry fields pass when no entry is targeted;
        // otherwise they pass only when this bill is the targeted bill and the entry is the
        // targeted one. Head fields pass only when matchHead is the string "true".
        IDataEntityType parent = property.getParent();
        if (parent instanceof SubEntryType) {
            if (parent.isDbIgnore())
                return false;
            return false;
        } else if (parent instanceof EntryType) {
            if (parent.isDbIgnore())
                return false;
            if (param.getMatchEntryEntity() == null)
                return true;
            if (Objects.equals(this.dataEntityType.getName(), param.getMatchEntryBill())) {
                return Objects.equals(this.param.getMatchEntryEntity(), parent.getName());
            }
            return false;
        }
        return Objects.equals("true", this.param.getMatchHead());

    }

    public MainEntityType getDataEntityType() {
        return this.dataEntityType;
    }

    public void setParam(MatchParam param) {
        this.param = param;
        // Match type codes 5, 1, 100 and 9 set the data type to BigDecimal, String, Any and
        // Unknown respectively; any other code uses the param's matched type.
        int matchtype = param.getMatchtype();
        if (5 == matchtype) {
            dimension = GetVDimension.create(DataType.BigDecimalType);
        } else if (1 == matchtype) {
            dimension = GetVDimension.create(DataType.StringType);
        } else if (100 == matchtype) {
            dimension = GetVDimension.create(DataType.AnyType);
        } else if (9 == matchtype) {
            dimension = GetVDimension.create(DataType.UnknownType);
        } else {
            dimension = GetVDimension.create(param.getMatched());
        }

        // The excluded and extra types are set before build so the rebuilt map reflects them.
        dimension.setNotMatchDataType(param.getNotMatchType());
        dimension.setExtMatchDataType(param.getExtMatchDataType());
        this.build();
    }

    public Map<String, String> getMap() {
        return map;
    }
}
