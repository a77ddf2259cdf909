// Stand-in for the Kingdee Cosmic platform's FilterValue: one value of a filter row (with the id of a picked base data row).
package kd.bos.entity.filter;

public class FilterValue {

    private String id;
    private Object value;

    public FilterValue() {
    }

    public FilterValue(Object value) {
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
