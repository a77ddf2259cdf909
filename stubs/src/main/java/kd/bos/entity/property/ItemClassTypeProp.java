// Stand-in for the Kingdee Cosmic platform's ItemClassTypeProp: the type field of an ItemClassProp; its items are
// the entities the reference may point to.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends ComboProp {

    private List<String> baseEntityIds = new ArrayList<>();

    public ItemClassTypeProp(String name) {
        super(name);
    }

    /** The entity numbers the reference may point to. */
    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds == null ? new ArrayList<>() : baseEntityIds;
    }

    /** The types of those entities. */
    public List<MainEntityType> getItemTypes() {
        List<MainEntityType> types = new ArrayList<>(baseEntityIds.size());
        for (String entity : baseEntityIds) {
            types.add(EntityMetadataCache.getDataEntityType(entity));
        }
        return types;
    }
}
