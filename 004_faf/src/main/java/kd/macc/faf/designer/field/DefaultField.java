package kd.macc.faf.designer.field;

import java.io.Serializable;

/**
 * The default value of a dimension that is not base data (text, date or enum), as the default-value page edits it and
 * returns it to the fetch scheme.
 */
public abstract class DefaultField implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kinds of non-base-data default values. */
    public enum FieldType {
        TEXT, DATE, COMBO
    }

    public abstract FieldType getType();
}
