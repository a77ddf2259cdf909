// Stand-in for the Kingdee Cosmic platform's report FilterItemInfo: one filter field of a report and its value.
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /** A reference value gives its row's id; 0 when empty. */
    public long getLong() {
        if (value instanceof DynamicObject) {
            return ((Number) ((DynamicObject) value).getPkValue()).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).isEmpty() ? 0L : Long.parseLong(String.valueOf(value));
    }

    private String compareType;

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }
}
