/*
 * Data status codes kept in the "datastatus" field: positive numbers for operations and negative
 * numbers for their cancellations. Helpers parse the code as a long, pick the execution-log entity
 * for a status, and group statuses into families such as allocate or amortize.
 */
package kd.macc.faf.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 *
 * 数据状态枚举
 * 数据状态：0-财务源数据,1-已分配数据,2-已推导数据,3-已调整数据,4-已抵消数据,5-已摊销转出,
 * 7-已运算数据, 8-生成数据,-1-已取消分配,-2-已取消推导,-3-已取消调整,-5-已取消摊销转出,-6-已取消摊销转入
 */
public enum DataStatusEnum implements FAFCodeEnum{

    SOURCE("0"), ALLOCATE("1"), DERIVE("2"), ADJUST("3"), WRITE_OFF("4"), AMORTIZE("5"), GENERATE("8"), COMPUTE("7"),
    OFF_ALLOCATE("-1"), OFF_DERIVE("-2"), OFF_ADJUST("-3"), OFF_AMORTIZE("-5"), UNDO_AMORTIZE("-6");

    public static final String fieldname = "datastatus";
    private final String code;

    private DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Parses the string code, so OFF_ALLOCATE gives -1 and COMPUTE gives 7.
     */
    public long getLongCode() {
        return Long.parseLong(getCode());
    }

    /**
     * An unmatched or null code throws a localized KDBizException.
     */
    public static DataStatusEnum getEnum(String code) {
        for (DataStatusEnum value : DataStatusEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("数据状态类型未定义。", "DataStatusEnum_0", "macc-faf-common"));
    }

    public String getSubExecEntityname() {
        // Adjust and cancelled adjust use pa_adexeclog, write-off uses pa_executionlog, and every
        // other status falls to pa_ruleexeclog.
        switch (this) {
            case ADJUST:
            case OFF_ADJUST:
                return "pa_adexeclog";
            case WRITE_OFF:
                return "pa_executionlog";
            default:
                return "pa_ruleexeclog";
        }
    }

    public static Set<Long> offstatusSet() {
        // Returns a new set of -1, -2, -3 and -5; UNDO_AMORTIZE (-6) is not in it, which matches
        // isOffDataStatus.
        return new HashSet<>(Arrays.asList(Long.valueOf(OFF_ALLOCATE.getLongCode()),
                Long.valueOf(OFF_DERIVE.getLongCode()), Long.valueOf(OFF_ADJUST.getLongCode()), Long.valueOf(OFF_AMORTIZE.getLongCode())));
    }

    public boolean isAllocate() {
        return ALLOCATE == this || OFF_ALLOCATE == this;
    }

    public boolean isDerive() {
        return DERIVE == this || OFF_DERIVE == this;
    }

    public boolean isGenerate() {
        return GENERATE == this;
    }

    public boolean isCompute() {
        return COMPUTE == this;
    }

    public boolean isAdjust() {
        return ADJUST == this || OFF_ADJUST == this;
    }

    public boolean isAmortize() {
        // The amortize family has three statuses, including the undo status -6 that
        // isOffDataStatus leaves out.
        return AMORTIZE == this || OFF_AMORTIZE == this || UNDO_AMORTIZE == this;
    }

    public boolean isOffDataStatus() {
        return OFF_ALLOCATE == this || OFF_DERIVE == this || OFF_ADJUST == this || OFF_AMORTIZE == this;
    }

}
