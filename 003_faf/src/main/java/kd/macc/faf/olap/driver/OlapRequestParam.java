/*
 * Mutable argument holder for an OLAP request, identifying a module, a dimension entity and a
 * dimension, with an open map for extra scalar values. ParamBuilder creates service-specific
 * subclasses of it and fills them through setters.
 */
package kd.macc.faf.olap.driver;

import java.util.Map;

public class OlapRequestParam {
    Long moduleId;
    String dimensionEntityName;
    Long dimId;
    String dimNumber;
    //存放一些标量的拓展数据
    Map<String, Object> customParam;

    /**
     * Leaves every field null until the setters are called.
     */
    public OlapRequestParam() {
    }

    /**
     * dimNumber and customParam remain null with this constructor.
     */
    public OlapRequestParam(Long moduleId, String dimensionEntityName, Long dimId) {
        this.moduleId = moduleId;
        this.dimensionEntityName = dimensionEntityName;
        this.dimId = dimId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getDimensionEntityName() {
        return dimensionEntityName;
    }

    public void setDimensionEntityName(String dimensionEntityName) {
        this.dimensionEntityName = dimensionEntityName;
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

    public Map<String, Object> getCustomParam() {
        // Returns the stored map itself, which is null unless it has been set.
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

}
