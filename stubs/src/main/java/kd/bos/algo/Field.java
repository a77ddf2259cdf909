// Stand-in for the Kingdee Cosmic platform's algo Field: one column of a RowMeta (name, alias, type).
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private DataType dataType;
    private boolean nullable = true;

    public Field() {
    }

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this(name, dataType);
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The alias, or the name when none was given. */
    public String getAlias() {
        return alias != null ? alias : name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /** A new field with the same name, alias, type and nullability. */
    public Field copy() {
        Field f = new Field(name, dataType, nullable);
        f.alias = alias;
        return f;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
