// Stand-in helper for the Kingdee Cosmic platform's algo data types: reads a value as a number or a date.
package kd.bos.algo.datatype;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

final class Values {

    private Values() {
    }

    /** Numbers, numeric text, booleans (1/0) and references (their id) as a BigDecimal; blank text is null. */
    static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** A date as is, a number as epoch millis, text as yyyy-MM-dd[ HH:mm:ss]; blank text is null. */
    static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
