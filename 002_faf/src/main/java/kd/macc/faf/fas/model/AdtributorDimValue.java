/*
 * Pairs one dimension's descriptive fields with a single chosen value and that value's display
 * name, so one object says both which dimension a filter belongs to and which value it selects.
 */
package kd.macc.faf.fas.model;

public class AdtributorDimValue extends AdtributorDimension {

    private Object dimValue;
    private String dimValueName;

    /**
     * Copies all six dimension fields; dimValue and dimValueName start as null and are set
     * afterwards through their setters.
     */
    public AdtributorDimValue(AdtributorDimension dimension) {
        setDimId(dimension.getDimId());
        setDimNumber(dimension.getDimNumber());
        setDimName(dimension.getDimName());
        setDataType(dimension.getDataType());
        setSrcEntityNum(dimension.getSrcEntityNum());
        setNameProperty(dimension.getNameProperty());
    }

    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }
}
