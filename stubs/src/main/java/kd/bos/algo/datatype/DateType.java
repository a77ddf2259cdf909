// Stand-in for the Kingdee Cosmic platform's algo DateType: a date column.
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date", Types.DATE);
    }

    @Override
    public Object convertValue(Object value) {
        return Values.toDate(value);
    }
}
