// Stand-in for the Qing modeler API's response DataType: field types and the conversion of a raw value to the type.
package com.kingdee.bos.qing.modeler.api.response;

import java.math.BigDecimal;
import java.util.Date;

import com.kingdee.bos.qing.modeler.api.exception.ModelException;

public enum DataType {
    BOOLEAN, INT, NUMBER, DATE, DATETIME, STRING;

    public static Object convertValue(DataType dataType, Object value) throws ModelException {
        if (value == null) {
            return null;
        }
        try {
            switch (dataType) {
                case BOOLEAN:
                    return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
                case INT:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
                case NUMBER:
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
                case DATE:
                case DATETIME:
                    if (value instanceof Date) {
                        return value;
                    }
                    return new Date(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim()));
                default:
                    return value.toString();
            }
        } catch (NumberFormatException e) {
            throw new ModelException("value " + value + " is not of type " + dataType);
        }
    }
}
