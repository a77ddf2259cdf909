// Stand-in for the Kingdee Cosmic platform's FilterColumn: one field a filter panel offers (field name, caption, the
// values it starts with).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {

    private String fieldName;
    private String caption;
    private final List<Object> defaultValues = new ArrayList<>();

    /** The values the column starts with. */
    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    /** Starts the column with that one value (none when null). */
    public void setDefaultValue(String value) {
        defaultValues.clear();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    private FilterField filterField;

    /** The field behind the column (a plain field of the column's name until set). */
    public FilterField getFilterField() {
        return filterField != null ? filterField : new FilterField(fieldName, null);
    }

    public void setFilterField(FilterField filterField) {
        this.filterField = filterField;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
