// Stand-in for the Kingdee Cosmic platform's algo RowMeta: the ordered columns of a DataSet, found by name or alias.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        // names first, then aliases that do not clash with a name; lookups ignore case
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(key(fields[i].getName()), i);
        }
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(key(fields[i].getAlias()), i);
        }
    }

    /** Columns by name and type, pairwise. */
    public RowMeta(String[] names, DataType[] types) {
        this(fields(names, types));
    }

    private static Field[] fields(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String nameOrAlias) {
        return fields[getFieldIndex(nameOrAlias)];
    }

    /** The column, or null when there is none and throwException is false. */
    public Field getField(String nameOrAlias, boolean throwException) {
        int index = getFieldIndex(nameOrAlias, throwException);
        return index < 0 ? null : fields[index];
    }

    public int getFieldIndex(String nameOrAlias) {
        return getFieldIndex(nameOrAlias, true);
    }

    /** The column's index; -1 when there is none and throwException is false. */
    public int getFieldIndex(String nameOrAlias, boolean throwException) {
        Integer index = indexes.get(key(nameOrAlias));
        if (index == null) {
            if (throwException) {
                throw new AlgoException("Field " + nameOrAlias + " not found in " + this);
            }
            return -1;
        }
        return index;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** A row's values by column name, in column order. */
    public Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < fields.length; i++) {
            map.put(fields[i].getName(), row.get(i));
        }
        return map;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
