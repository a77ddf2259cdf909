/*
 * Turns one dimension's match settings into an ORM query filter on the dimension's "number" field.
 * createQFilter reads the "comparetype" entry and dispatches either to an "in" filter built from a
 * system variable's values or to a date-range filter built from an array of up to two dates. Any
 * other compare type is rejected. Business exceptions raised inside pass through unchanged, while
 * any other error while parsing becomes one generic business exception about the "matchs"
 * parameter.
 */
package kd.macc.faf.fas.index;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;

/**
 * 解析参数，生成各种QFilter
 */
public class FAFParseParamsUtil {

    /**
     * 根据解析参数后返回的结果，创建不同的QFilter
     *
     * @param dimension 维度字段
     * @param match     查询的条件
     * @return 生成的QFilter
     */
    public static QFilter createQFilter(DynamicObject dimension, Map<String, Object> match) {
        // The result can be null when the matching branch finds no values for the variable, so
        // callers must handle a null filter.
        QFilter qFilter;
        try {
            Object comparetype = match.get("comparetype");
            if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(comparetype)) {
                qFilter = createMatchQFilter(dimension, match.get("variable"));
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(comparetype)) {
                qFilter = createBetweenAndQFilter(dimension, match.get("variable"));
            } else {
                throw new KDBizException(ResManager.loadKDString("暂不支持该比较方式。", "FAFParseParamsUtil_0",
                        "macc-faf-business", new Object[0]));
            }
        } catch (KDBizException kex) {
            throw kex;
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("解析错误，参数“matchs”不合法。", "FAFParseParamsUtil_1",
                    "macc-faf-business", new Object[0]));
        }
        return qFilter;
    }

    /**
     * 创建in QFilter
     *
     * @param dimension 维度字段
     * @param variable  系统变量
     * @return QFilter
     */
    private static QFilter createMatchQFilter(DynamicObject dimension, Object variable) {
        Set<?> values = FAFSystemVariableEnum.getValues(variable);
        // Returning null instead of throwing means an unresolved variable adds no condition.
        if (values == null) {
            //只支持in
            return null;
        } else {
            return new QFilter(dimension.getString("number"), "in", values);
        }
    }

    /**
     * between ... and 时间
     *
     * @param dimension 维度字段
     * @param variable  系统变量
     * @return QFilter
     */
    public static QFilter createBetweenAndQFilter(DynamicObject dimension, Object variable) {
        String startDate = null, endDate = null;
        // Either bound may be absent: a one-element array gives only a start date, while an empty
        // array or null elements leave both bounds null for FAFDateRange and timeSection to
        // handle.
        if (variable.getClass().isArray()) {
            Object[] objs = (Object[]) variable;
            if (objs.length > 0 && objs[0] != null) {
                startDate = String.valueOf(objs[0]);
            }
            if (objs.length > 1 && objs[1] != null) {
                endDate = String.valueOf(objs[1]);
            }
            FAFDateRange dateRange = new FAFDateRange(startDate, endDate);
            return FAFUtils.timeSection(dimension.getString("number"), dateRange);
        } else {
            // Non-array input, such as a single string, is reported with the dimension name and
            // the raw value.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("维度“%1$s”参数设置错误：%2$s。", "FAFParseParamsUtil_2",
                            "macc-faf-business", new Object[0]),
                    FAFUtils.safeGet(dimension, "name"),
                    variable));
        }
    }

}
