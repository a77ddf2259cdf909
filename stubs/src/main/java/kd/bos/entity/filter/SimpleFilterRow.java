// Stand-in for the Kingdee Cosmic platform's SimpleFilterRow: one row of a filter (field, compare type, values, brackets, and/or).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private String compareTypeDesc;
    private String entityNumber;
    private List<FilterValue> value = new ArrayList<>();
    private List<FilterValue> baseDataIds = new ArrayList<>();
    private String leftBracket;
    private String rightBracket;
    /** how this row joins the rows before it: "0" and, "1" or (ignored on the first row) */
    private String logic = "0";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getCompareTypeDesc() {
        return compareTypeDesc;
    }

    public void setCompareTypeDesc(String compareTypeDesc) {
        this.compareTypeDesc = compareTypeDesc;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<FilterValue> baseDataIds) {
        this.baseDataIds = baseDataIds == null ? new ArrayList<>() : baseDataIds;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
