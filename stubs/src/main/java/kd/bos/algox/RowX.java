// Stand-in for the Kingdee Cosmic platform's algox RowX: a mutable row of values by index.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    /** The row's own values array. */
    public Object[] values() {
        return values;
    }

    /** The row takes the array as its values. */
    public void setValues(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public int size() {
        return values.length;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public String getString(int index) {
        return (String) DataType.StringType.convertValue(values[index]);
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convertValue(values[index]);
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convertValue(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(values[index]);
    }

    public Date getDate(int index) {
        return (Date) DataType.DateType.convertValue(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
