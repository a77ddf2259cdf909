// Stand-in for the Kingdee Cosmic platform's algo TimestampType: a date-time column.
package kd.bos.algo.datatype;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {

    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("Timestamp", Types.TIMESTAMP);
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof Timestamp) {
            return value;
        }
        Date date = Values.toDate(value);
        return date == null ? null : new Timestamp(date.getTime());
    }
}
