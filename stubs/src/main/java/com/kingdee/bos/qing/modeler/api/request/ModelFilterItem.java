// Stand-in for the Qing modeler API's ModelFilterItem: one filter condition (field, operator, value) with brackets and logic.
package com.kingdee.bos.qing.modeler.api.request;

public class ModelFilterItem {

    public enum CompareOp {
        IN, NOT_IN, GREATER_EQUAL, LESS_EQUAL
    }

    public enum LogicOp {
        AND, OR
    }

    private String fieldName;
    private CompareOp compareOp;
    // IN / NOT_IN: a JSON array of values; others: one value
    private String value;
    private LogicOp logicOp = LogicOp.AND;
    private int leftBrackets;
    private int rightBrackets;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public CompareOp getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(CompareOp compareOp) {
        this.compareOp = compareOp;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LogicOp getLogicOp() {
        return logicOp;
    }

    public void setLogicOp(LogicOp logicOp) {
        this.logicOp = logicOp;
    }

    public int getLeftBrackets() {
        return leftBrackets;
    }

    public void setLeftBrackets(int leftBrackets) {
        this.leftBrackets = leftBrackets;
    }

    public int getRightBrackets() {
        return rightBrackets;
    }

    public void setRightBrackets(int rightBrackets) {
        this.rightBrackets = rightBrackets;
    }
}
