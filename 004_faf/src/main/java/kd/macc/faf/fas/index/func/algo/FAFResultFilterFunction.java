package kd.macc.faf.fas.index.func.algo;

import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * 指标计算结果按系统变量过滤：只保留字段值在变量取值集合（如本组织及下级、有权组织）内的行。
 */
public class FAFResultFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final Set<?> values;

    public FAFResultFilterFunction(String fieldName, Set<?> values) {
        this.fieldName = fieldName;
        this.values = values;
    }

    @Override
    public boolean test(Row row) {
        if (values == null) {
            return false;
        }
        Object value = row.get(fieldName);
        if (value instanceof Number && !(value instanceof Long)) {
            value = ((Number) value).longValue();
        }
        return values.contains(value);
    }
}
