package kd.macc.faf.fas.index.model;

import java.io.Serializable;

/**
 * 指标参数里的系统变量：结果集中按字段（如组织编码）取变量的值（见 FAFSystemVariableEnum）过滤
 */
public class FAFVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final Object variableCode;

    public FAFVariable(String fieldName, Object variableCode) {
        this.fieldName = fieldName;
        this.variableCode = variableCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getVariableCode() {
        return variableCode;
    }
}
