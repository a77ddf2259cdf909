// Stand-in for the Kingdee Cosmic platform's algo BooleanType: a true/false column.
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {

    private static final long serialVersionUID = 1L;

    public BooleanType() {
        super("Boolean", Types.BOOLEAN);
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
