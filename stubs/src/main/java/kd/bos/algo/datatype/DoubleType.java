// Stand-in for the Kingdee Cosmic platform's algo DoubleType: a double column.
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class DoubleType extends DataType {

    private static final long serialVersionUID = 1L;

    public DoubleType() {
        super("Double", Types.DOUBLE);
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof Double) {
            return value;
        }
        Number n = Values.toNumber(value);
        return n == null ? null : n.doubleValue();
    }
}
