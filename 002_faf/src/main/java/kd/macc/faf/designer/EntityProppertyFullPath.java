/*
 * Resolves a dotted property path from a main entity through base data references, building an
 * EntityProppertyPath of the joined segments and keeping the last property. The constructor does
 * all the work; the getters only read its result.
 */
package kd.macc.faf.designer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.macc.faf.datasync.exec.data.EntityProppertyPath;

public class EntityProppertyFullPath {

    private final EntityProppertyPath proppertyPath;
    private IDataEntityProperty property;

    public EntityProppertyFullPath(MainEntityType mainEntityType, String key, String refPropName) {
        this.proppertyPath = nextPath(null, mainEntityType, key, refPropName);
    }

    /**
     * For key a and refPropName b.c, a is resolved on this entity, then b on a's base entity, then
     * c on b's base entity with an empty remainder, which ends the walk.
     */
    private EntityProppertyPath nextPath(EntityProppertyPath path, MainEntityType mainEntityType, String key, String refPropName) {
        DynamicProperty prop = mainEntityType.getProperty(key);
        EntityProppertyPath nextPath = path == null ? new EntityProppertyPath(prop) : path.nextPath(".", prop);
        if (StringUtils.isEmpty(refPropName)) {//不存在子表达式了
            // Set only at the end of the walk, so getProperty returns the leaf rather than the
            // starting property.
            property = prop;
            return nextPath;
        }

        if (prop instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            if (refPropName.contains(".")) {
                return nextPath(nextPath, entityType, refPropName.substring(0, refPropName.indexOf(".")), refPropName.substring(refPropName.indexOf(".") + 1));
            }
            return nextPath(nextPath, entityType, refPropName, "");
        }

        // Reached when a segment with more segments after it is not a base data reference.
        throw new KDBizException(String.format("%s's property %s not is BasedataProp.", mainEntityType.getName(), key));
    }

    public String getName() {
        return proppertyPath.getName();
    }

    public LocaleString getDisplayName() {
        return new LocaleString(proppertyPath.getDisplayName());
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

}
