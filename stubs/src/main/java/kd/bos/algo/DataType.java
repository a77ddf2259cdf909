// Stand-in for the Kingdee Cosmic platform's algo DataType: the type of a DataSet column and how a value is brought to it.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.DoubleType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.algo.datatype.UnknownType;

public abstract class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType BooleanType = new BooleanType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType LongType = new LongType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType StringType = new StringType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();
    public static final DataType AnyType = new AnyType();
    public static final DataType DoubleType = new DoubleType();
    public static final DataType UnknownType = new UnknownType();

    private static final DataType[] ALL = {BooleanType, IntegerType, LongType, BigDecimalType, StringType, DateType,
        TimestampType, AnyType, DoubleType, UnknownType};

    private final String name;
    private final int sqlType;

    protected DataType(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    /** The type's name ("BigDecimal", "Integer", ...). */
    public String getSql() {
        return name;
    }

    /** The java.sql.Types code of the type. */
    public int getSqlType() {
        return sqlType;
    }

    /** The type of a java.sql.Types code (getSqlType() of it); UnknownType for a code no type has. */
    public static DataType fromSqlType(int sqlType) {
        for (DataType type : ALL) {
            if (type.sqlType == sqlType) {
                return type;
            }
        }
        return UnknownType;
    }

    /** The value as the type holds it (as is when there is no type). */
    public static Object convertValue(DataType type, Object value) {
        return type == null ? value : type.convertValue(value);
    }

    /** The value as this type holds it; null stays null. */
    public abstract Object convertValue(Object value);

    /** The column type for values of a Java class (the stand-in's own mapping). */
    public static DataType ofJavaType(Class<?> type) {
        if (type == null) {
            return AnyType;
        }
        if (type == Long.class || type == long.class) {
            return LongType;
        }
        if (type == Integer.class || type == int.class || type == Short.class || type == Byte.class) {
            return IntegerType;
        }
        if (BigDecimal.class.isAssignableFrom(type) || type == Double.class || type == Float.class) {
            return BigDecimalType;
        }
        if (type == Boolean.class || type == boolean.class) {
            return BooleanType;
        }
        if (java.sql.Timestamp.class.isAssignableFrom(type)) {
            return TimestampType;
        }
        if (Date.class.isAssignableFrom(type)) {
            return DateType;
        }
        if (CharSequence.class.isAssignableFrom(type) || type == Character.class) {
            return StringType;
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
