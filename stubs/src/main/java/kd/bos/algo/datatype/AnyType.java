// Stand-in for the Kingdee Cosmic platform's algo AnyType: a column whose values keep their own type.
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class AnyType extends DataType {

    private static final long serialVersionUID = 1L;

    public AnyType() {
        super("Any", Types.OTHER);
    }

    @Override
    public Object convertValue(Object value) {
        return value;
    }
}
