// Stand-in for the Kingdee Cosmic platform's TableValueSetter: field keys and rows of values, to create entry rows in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        if (fields != null) {
            this.fields.addAll(Arrays.asList(fields));
        }
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** Adds a field with its values: the i-th value goes to the i-th row (rows are added as needed). */
    public void addField(String field, Object... values) {
        fields.add(field);
        int col = fields.size() - 1;
        for (int i = 0; values != null && i < values.length; i++) {
            if (i == rows.size()) {
                rows.add(new Object[0]);
            }
            Object[] row = rows.get(i);
            if (row.length <= col) {
                row = Arrays.copyOf(row, col + 1);
                rows.set(i, row);
            }
            row[col] = values[i];
        }
    }

    /** A row of values, in the order of the fields. */
    public void addRow(Object... values) {
        if (values != null && values.length > fields.size()) {
            throw new IllegalArgumentException("row has " + values.length + " values for " + fields.size() + " fields");
        }
        rows.add(values == null ? new Object[0] : values.clone());
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return new ArrayList<>(fields);
    }

    /** The value of the field on the row; null when the row gave no value for it. */
    public Object getValue(String field, int row) {
        int col = fields.indexOf(field);
        Object[] values = rows.get(row);
        return col < 0 || col >= values.length ? null : values[col];
    }
}
