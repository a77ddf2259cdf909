// Stand-in for the Kingdee Cosmic platform's algo UnknownType: a column whose type is not known; values stay as they are.
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class UnknownType extends DataType {

    private static final long serialVersionUID = 1L;

    public UnknownType() {
        super("Unknown", Types.NULL);
    }

    @Override
    public Object convertValue(Object value) {
        return value;
    }
}
