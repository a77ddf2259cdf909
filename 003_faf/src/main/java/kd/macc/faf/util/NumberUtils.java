package kd.macc.faf.util;

import java.math.BigDecimal;

/**
 * 数值工具：空值按 0 处理
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 转为 Long：空值、空串为 0；数值取整数部分；字符串按数值解析
     */
    public static Long nullToLongZero(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return new BigDecimal(text).longValue();
        }
    }

    /**
     * 求和：空值按 0 计，全部为空时为 0
     */
    public static BigDecimal sum(BigDecimal... values) {
        BigDecimal sum = BigDecimal.ZERO;
        if (values == null) {
            return sum;
        }
        for (BigDecimal value : values) {
            if (value != null) {
                sum = sum.add(value);
            }
        }
        return sum;
    }
}
