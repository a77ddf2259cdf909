// Stand-in for the Kingdee Cosmic platform's algo StringType: a text column.
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;

public class StringType extends DataType {

    private static final long serialVersionUID = 1L;

    public StringType() {
        super("String", Types.VARCHAR);
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }
}
