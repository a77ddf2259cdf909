// Stand-in for the Kingdee Cosmic platform's algo AbstractRow: a Row over an Object[] laid out by its RowMeta.
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row, Serializable {

    private static final long serialVersionUID = 1L;

    protected final RowMeta rowMeta;
    protected final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        if (values.length != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("row has " + values.length + " values for " + rowMeta.getFieldCount() + " fields");
        }
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The row's values in RowMeta order (the row's own array). */
    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public String getString(String field) {
        return (String) DataType.StringType.convertValue(get(field));
    }

    @Override
    public String getString(int index) {
        return (String) DataType.StringType.convertValue(get(index));
    }

    @Override
    public Long getLong(String field) {
        return (Long) DataType.LongType.convertValue(get(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) DataType.LongType.convertValue(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convertValue(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        return (Boolean) DataType.BooleanType.convertValue(get(field));
    }

    @Override
    public Date getDate(String field) {
        return (Date) DataType.DateType.convertValue(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
