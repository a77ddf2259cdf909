// Stand-in for the Kingdee Cosmic platform's FilterColumn: one field a filter panel offers (field name and caption).
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;
    private String caption;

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

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
