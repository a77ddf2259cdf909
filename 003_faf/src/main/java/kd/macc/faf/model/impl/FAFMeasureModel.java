package kd.macc.faf.model.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.MeasureTypeEnum;

/**
 * 分析模型中的度量（pa_measure）
 */
public class FAFMeasureModel extends BasePropModel {

    private static final long serialVersionUID = 6093390787870236116L;

    /**
     * 度量类型：原始度量、计算度量
     */
    private MeasureTypeEnum measureType;

    /**
     * 计算度量按此维度（期间维度）汇总
     */
    private FAFDimensionModel dimension;

    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        super.loadFromDynamicObject(sourceDynamicObject, fetchBaseValue);
        this.measureType = MeasureTypeEnum.getEnum(sourceDynamicObject.getString("measuretype"));
    }

    public MeasureTypeEnum getMeasureType() {
        return measureType;
    }

    public void setMeasureType(MeasureTypeEnum measureType) {
        this.measureType = measureType;
    }

    public FAFDimensionModel getDimension() {
        return dimension;
    }

    public void setDimension(FAFDimensionModel dimension) {
        this.dimension = dimension;
    }
}
