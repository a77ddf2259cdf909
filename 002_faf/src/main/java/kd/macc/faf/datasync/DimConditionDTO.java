package kd.macc.faf.datasync;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 维度映射的取值条件：条件公式、受其约束的模型维度字段，以及公式中变量到行字段的对应
 */
public class DimConditionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String condition;
    private final String sourceModelField;
    /** 公式变量 -> 行中的字段名 */
    private final Map<String, String> fieldMap = new LinkedHashMap<>(10);

    public DimConditionDTO(String condition, String sourceModelField) {
        this.condition = condition;
        this.sourceModelField = sourceModelField;
    }

    public String getCondition() {
        return condition;
    }

    public String getSourceModelField() {
        return sourceModelField;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void addFieldMap(String variable, String field) {
        fieldMap.put(variable, field);
    }
}
