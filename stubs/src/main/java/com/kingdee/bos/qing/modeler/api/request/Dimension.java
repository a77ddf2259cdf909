// Stand-in for the Qing modeler API's request Dimension: a model dimension to group metrics by.
package com.kingdee.bos.qing.modeler.api.request;

public class Dimension {

    private String dimensionName;

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }
}
