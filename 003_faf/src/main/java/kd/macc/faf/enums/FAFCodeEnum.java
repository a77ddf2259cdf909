/*
 * Contract for enums that carry a code, with an equality test that accepts strings, DynamicObjects
 * or other values.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public interface FAFCodeEnum {

    public String getCode();

    public default String getFieldName() {
        throw new KDBizException("not define fieldName.");
    }

    /**
     * A String is compared with the code, and a DynamicObject has its field named by getFieldName
     * read, which throws unless the enum overrides that method. Anything else, including null,
     * goes to equals.
     */
    public default boolean eq(Object obj) {
        if (obj instanceof String) {
            return getCode().equals(obj);
        } else if (obj instanceof DynamicObject) {
            return getCode().equals(((DynamicObject)obj).getString(getFieldName()));
        } else {
            return equals(obj);
        }
    }
}
