/*
 * Wraps an entity number and the MainEntityType loaded for it from EntityMetadataCache, so callers
 * can ask about its primary key and properties without handling lookup failure themselves. A
 * failed lookup is logged and leaves the type null; the primary key and property checks test
 * isEntityTypeValid, directly or through getPrimaryKey, and fall back to null, false or the raw
 * value.
 */
package kd.macc.faf.qfilter;

import java.util.Optional;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTypeWrapper {

    private static final Log logger = LogFactory.getLog(EntityTypeWrapper.class);

    private String entityNumber;

    private MainEntityType entityType;

    public EntityTypeWrapper(String entityNumber) {
        this.entityNumber = entityNumber;
        try {
            // Exceptions are swallowed after logging, so construction does not fail on a bad
            // number; entityType stays null instead.
            this.entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            logger.error("getDataEntityType error, entityNumber is " + entityNumber, e);
        }
    }

    public boolean isEntityTypeValid(){
        return entityType != null;
    }

    public ISimpleProperty getPrimaryKey() {
        if(!isEntityTypeValid()){
            return null;
        }
        return entityType.getPrimaryKey();
    }

    /**
     * True only for a Long primary key whose value parses to 0 or fails to parse: "0" gives true,
     * "12" false, "abc" true; any other key type, or an invalid entity, gives false.
     */
    public boolean isPKValueEqualsLongZero(String pkValue){
        ISimpleProperty pkProperty = getPrimaryKey();
        if(pkProperty instanceof LongProp){
            try {
                long pkId = Long.parseLong(pkValue);
                if(pkId != 0){
                    return false;
                }
            } catch (Exception e) {
                logger.error("convert pkValue to long error, pkValue is " + pkValue, e);
                return true;
            }
        } else {
            return false;
        }
        return true;
    }

    public Object convertPKValue(String pkValue){
        ISimpleProperty pkProperty = getPrimaryKey();
        if(pkProperty instanceof LongProp){
            try {
                return Long.parseLong(pkValue);
            } catch (Exception e) {
                logger.error("convert pkValue to long error, pkValue is " + pkValue, e);
                // An unparsable value maps to 0L, matching isPKValueEqualsLongZero, which treats
                // the same input as zero.
                return 0L;
            }
        }
        return pkValue;
    }

    public boolean containsProperty(String property) {
        if (StringUtils.isEmpty(property)) {
            return false;
        }
        if(!isEntityTypeValid()){
            return false;
        }
        DataEntityPropertyCollection properties = entityType.getProperties();
        // Names are compared with String.equals, so the match is exact and case-sensitive.
        Optional<IDataEntityProperty> any = properties.stream().filter(p -> property.equals(p.getName())).findAny();
        return any.isPresent();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
