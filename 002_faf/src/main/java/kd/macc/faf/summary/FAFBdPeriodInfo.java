package kd.macc.faf.summary;

import java.io.Serializable;

/**
 * 会计期间（bd_period）的要素：id、年度、季度、期间号
 */
public class FAFBdPeriodInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object pkValue;
    private final Integer periodyear;
    private final Integer periodquarter;
    private final Integer periodnumber;

    public FAFBdPeriodInfo(Object pkValue, Integer periodyear, Integer periodquarter, Integer periodnumber) {
        this.pkValue = pkValue;
        this.periodyear = periodyear;
        this.periodquarter = periodquarter;
        this.periodnumber = periodnumber;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public Integer getPeriodyear() {
        return periodyear;
    }

    public Integer getPeriodquarter() {
        return periodquarter;
    }

    public Integer getPeriodnumber() {
        return periodnumber;
    }
}
