// Stand-in for the Kingdee Cosmic platform's DynamicLocaleProperty: the per-language rows behind multi-language text fields.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {

    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
