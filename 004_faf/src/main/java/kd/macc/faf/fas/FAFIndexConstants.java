package kd.macc.faf.fas;

/**
 * 分析指标表单的常量。
 */
public class FAFIndexConstants {

    /**
     * 精度未填时保存的标识值：打开指标时把它显示为空。FAFIndexEdit 以 == 与字段值（Integer，新建时可为空）比较，
     * 故取 Integer（-1 在 Integer 缓存内，与 Integer.valueOf(-1) 为同一对象），字段为空时不拆箱。
     */
    public static final Integer EMPTY_PRECISION = -1;

    private FAFIndexConstants() {
    }
}
