// Stand-in for the Kingdee Cosmic platform's FilterField: the field behind a filter column (its name and, for a
// reference field, the entity it refers to).
package kd.bos.filter;

public class FilterField {

    private final String fieldName;
    private final String refEntityId;

    public FilterField(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The entity a reference field refers to; null for other fields. */
    public String getRefEntityId() {
        return refEntityId;
    }
}
