package kd.macc.faf.model.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.DimensionTypeEnum;

/**
 * 分析模型中的维度（pa_dimension）
 */
public class FAFDimensionModel extends BasePropModel {

    private static final long serialVersionUID = -3305482920470734569L;

    /**
     * 维度类型：基础资料、辅助资料、其他、期间、日期、枚举
     */
    private DimensionTypeEnum dataType;

    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        super.loadFromDynamicObject(sourceDynamicObject, fetchBaseValue);
        // 期间维度（4）要与基础资料维度区分开，按编码逐一对应
        this.dataType = DimensionTypeEnum.getCode(sourceDynamicObject.getString("dimensiontype"));
    }

    public DimensionTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DimensionTypeEnum dataType) {
        this.dataType = dataType;
    }
}
