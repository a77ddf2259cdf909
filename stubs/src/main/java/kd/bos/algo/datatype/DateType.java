// Stand-in for the Kingdee Cosmic platform's algo DateType: a date column.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date");
    }

    @Override
    public Object convertValue(Object value) {
        return Values.toDate(value);
    }
}
