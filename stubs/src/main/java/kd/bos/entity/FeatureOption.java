// Stand-in for the Kingdee Cosmic platform's FeatureOption: the feature bits of a field.
package kd.bos.entity;

public enum FeatureOption {

    /** The field's value is copied when the entity is copied. */
    Copyable(1);

    private final int value;

    FeatureOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
