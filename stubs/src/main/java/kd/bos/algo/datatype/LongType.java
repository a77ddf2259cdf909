// Stand-in for the Kingdee Cosmic platform's algo LongType: a long column (ids, references).
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long", Types.BIGINT);
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        Number n = Values.toNumber(value);
        return n == null ? null : n.longValue();
    }
}
