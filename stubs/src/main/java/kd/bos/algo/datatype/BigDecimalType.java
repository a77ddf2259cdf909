// Stand-in for the Kingdee Cosmic platform's algo BigDecimalType: a decimal column (amounts, measures).
package kd.bos.algo.datatype;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    private static final long serialVersionUID = 1L;

    public BigDecimalType() {
        super("BigDecimal", Types.DECIMAL);
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        return Values.toNumber(value);
    }
}
