// Stand-in for the Kingdee Cosmic platform's FieldProp: a field of an entity as designed (required or not, features).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    private boolean mustInput;
    private int features;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The field's features as the bit set of FeatureOption values. */
    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }
}
