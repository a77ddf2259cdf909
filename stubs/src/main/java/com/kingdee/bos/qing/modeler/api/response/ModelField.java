// Stand-in for the Qing modeler API's ModelField: a result field's name and type.
package com.kingdee.bos.qing.modeler.api.response;

public class ModelField {

    private final String fieldName;
    private final DataType dataType;

    public ModelField(String fieldName, DataType dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DataType getDataType() {
        return dataType;
    }
}
