/*
 * Maps period-source codes to two period entity types and a plain DATE type. isPeriod tells the
 * two period-based kinds apart from DATE.
 */
package kd.macc.faf.fas.enums;

import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum IndexModelPeriodType implements FAFCodeEnum {
    BD_PERIOD("bd_period"),
    PA_PERIOD("pa_analysisperiod"),
    DATE("date");

    private final String code;

    IndexModelPeriodType(String code) {
        this.code = code;
    }

    /**
     * An empty code is treated as DATE, but only after the scan finds no match. A null code or any
     * other unknown code throws a KDBizException.
     */
    public static IndexModelPeriodType getEnum(String code) {
        for (IndexModelPeriodType value : IndexModelPeriodType.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        if ("".equals(code)) {
            return IndexModelPeriodType.DATE;
        }
        throw new KDBizException("not exist this type.");
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * True for BD_PERIOD and PA_PERIOD as compared by eq, and false for DATE.
     */
    public boolean isPeriod() {
        return BD_PERIOD.eq(this) || PA_PERIOD.eq(this);
    }
}
