/*
 * Finds, for a field of an entity, the name of the type property that goes with an item-class
 * field, keeping any dotted prefix. getTypePropName splits the field and looks it up in cached
 * entity metadata. getItemClassTypeProp then searches the field's own container, and after that
 * the root entity that getRootEntityType climbs to.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.util.StringUtils;
import kd.macc.faf.datasync.exec.data.EntityProppertyPath;

public class EntityUtils {
    public static String getTypePropName(String entityname,String field){
        String prefixField="";
        String itemclassField;
        // For "entry.field" only the part after the last dot is looked up, and "entry." is put
        // back in front of the type property's name.
        if(field.contains(".")){
            int lastIndexOf = field.lastIndexOf(".");
            prefixField=field.substring(0,lastIndexOf);
            itemclassField=field.substring(lastIndexOf+1);
        }else{
            itemclassField=field;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityname);

        IDataEntityProperty property=dataEntityType.findProperty(itemclassField);

        if(property instanceof ItemClassProp){
            ItemClassTypeProp itemClassTypeProp=getItemClassTypeProp((ItemClassProp)property);
            if(itemClassTypeProp!=null){
                return StringUtils.isEmpty(prefixField)?itemClassTypeProp.getName():prefixField+"."+itemClassTypeProp.getName();
            }
        }
        // Returns an empty string, not null, when the field is not an item-class field or has no
        // usable type property.
        return  "";
    }
    public static ItemClassTypeProp getItemClassTypeProp(ItemClassProp property){
        ItemClassTypeProp typeprop = (ItemClassTypeProp) property.getParent().getProperties().get(property.getTypePropName());

        MainEntityType rootEntityType =getRootEntityType(property);
        // Falls back to the root entity when the type property is not declared beside the field,
        // for example an entry field whose type property sits on the header.
        if(typeprop==null&&rootEntityType!=null){
            typeprop =(ItemClassTypeProp) rootEntityType.findProperty(property.getTypePropName());
        }

        if(typeprop==null) {
            return null;
        }
        //没有动态类型，也返回空
        if(typeprop.getItemTypes().isEmpty()){
            return null;
        }
        return typeprop;
    }

    public static MainEntityType getRootEntityType(DynamicProperty  property){
        if(property.getParent() instanceof MainEntityType){
            return (MainEntityType) property.getParent();
        } else if(property.getParent() instanceof SubEntryType){
            return  (MainEntityType)property.getParent().getParent().getParent();
        }else  if(property.getParent() instanceof  EntryType){
            return (MainEntityType)property.getParent().getParent();
        }
        return  null;
    }

    public static EntityProppertyPath getEntityProppertyPath(IDataEntityProperty property){
        return new EntityProppertyPath(property);
    }
}
