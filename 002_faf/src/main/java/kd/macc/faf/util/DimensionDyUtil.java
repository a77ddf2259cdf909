package kd.macc.faf.util;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 分析模型维度工具：按维度必要性（组织、期间、科目）取模型的维度
 */
public class DimensionDyUtil {

    public static <T> Map<DimensionNecessityEnum, T> loopDoDimensionNecessity(Long modelId, Function<DynamicObject, T> function) {
        return loopDoDimensionNecessity(BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel"), function);
    }

    /**
     * @param model    分析模型
     * @param function 对必要维度（pa_dimension）取值
     * @return 维度必要性 -> 取值
     */
    public static <T> Map<DimensionNecessityEnum, T> loopDoDimensionNecessity(DynamicObject model, Function<DynamicObject, T> function) {
        Map<DimensionNecessityEnum, T> map = new EnumMap<>(DimensionNecessityEnum.class);
        DynamicObjectCollection entries = model.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : entries) {
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(entry.getString("necessity_dim"));
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (necessity != null && dimension != null) {
                map.put(necessity, function.apply(dimension));
            }
        }
        return map;
    }

    public static DimensionTypeEnum getDimensionTypeCodeFromNess(Long modelId, DimensionNecessityEnum necessity) {
        return getDimensionTypeCodeFromNess(BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel"), necessity);
    }

    /**
     * @return 模型中该必要维度的取值类型（区分期间与日期），模型没有该维度时为 null
     */
    public static DimensionTypeEnum getDimensionTypeCodeFromNess(DynamicObject model, DimensionNecessityEnum necessity) {
        DynamicObject dimension = loopDoDimensionNecessity(model, d -> d).get(necessity);
        if (dimension == null) {
            return null;
        }
        return DimensionTypeEnum.getCode(dimension.getString("dimensiontype"));
    }

    /**
     * @param dimension 维度（pa_dimension）
     * @return 维度成员所在实体编码，及维度对成员的过滤条件
     */
    public static Tuple2<String, QFilter[]> getDimensionSourceNumberFromDimension(DynamicObject dimension) {
        String dimensiontype = dimension.getString("dimensiontype");
        String sourceNumber;
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            DynamicObject source = dimension.getDynamicObject("dimensionsource");
            sourceNumber = source == null ? null : source.getString("number");
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            sourceNumber = "bos_assistantdata_detail";
        } else {
            return null;
        }
        QFilter qFilter = ModelBusinessServiceHelper.getQFilterByDimension(dimension);
        return new Tuple2<>(sourceNumber, qFilter == null ? new QFilter[0] : new QFilter[] {qFilter});
    }
}
