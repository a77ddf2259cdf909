package kd.macc.faf.fas;

/**
 * 分析指标表单的常量。
 */
public class FAFIndexConstants {

    /** 精度未填时保存的标识值：打开指标时把它显示为空。 */
    public static final int EMPTY_PRECISION = -1;

    private FAFIndexConstants() {
    }
}
