// Stand-in for the Kingdee Cosmic platform's algo IntegerType: an int column.
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer", Types.INTEGER);
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        Number n = Values.toNumber(value);
        return n == null ? null : n.intValue();
    }
}
