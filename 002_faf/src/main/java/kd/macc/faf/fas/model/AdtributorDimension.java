/*
 * Holds the identifying and typing details of one analysis dimension: id, number, name, data type,
 * source entity number and name property. They are copied out of a model dimension so later steps
 * can use them without that object. Every field is plain settable state with no checks.
 */
package kd.macc.faf.fas.model;

import kd.bos.algo.DataType;
import kd.macc.faf.model.anamodel.Dimension;

/**
 * 维度分析数据
 */
public class AdtributorDimension {

    private Long dimId;
    private String dimNumber;
    private String dimName;
    private DataType dataType;
    private String srcEntityNum;
    private String nameProperty;

    /**
     * Leaves every field null; subclasses such as the dimension-value class fill the fields
     * through the setters instead.
     */
    public AdtributorDimension() {
    }

    /**
     * The id is read from the "id" field of the dimension's underlying data object, while the
     * other five fields come from getters on the dimension; a null dimension throws
     * NullPointerException here.
     */
    public AdtributorDimension(Dimension dimension) {
        this.dimId = dimension.getDimensionDy().getLong("id");
        this.dimNumber = dimension.getNumber();
        this.dimName = dimension.getName();
        this.dataType = dimension.getDataType();
        this.srcEntityNum = dimension.getSrcEntityNum();
        this.nameProperty = dimension.getNameProperty();
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public String getSrcEntityNum() {
        return srcEntityNum;
    }

    public void setSrcEntityNum(String srcEntityNum) {
        this.srcEntityNum = srcEntityNum;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
