/*
 * Hides selected comparison operators in filter columns. hideCompareType finds the named columns,
 * reads their compare types through reflection and marks each type the predicate accepts as
 * invisible. The two static tests serve as ready-made predicates.
 */
package kd.macc.faf.util;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;

public class FilterColumnUtil {

    private static final Log logger = LogFactory.getLog(FilterColumnUtil.class);

    /**
     * 隐藏指定过滤列中满足条件的比较类型
     * @param filterColumns
     * @param columnNameList
     * @param predicate 自定义过滤条件
     */
    public static void hideCompareType(List<FilterColumn> filterColumns, List<String> columnNameList, Predicate<CompareType> predicate) {
        for (FilterColumn column : filterColumns) {
            if (columnNameList.contains(column.getFieldName())) {
                // Every column whose field name is listed must be a SchemeFilterColumn, or the
                // cast throws ClassCastException.
                SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) column;
                List<CompareType> compareTypeList = getCompareTypeList(schemeFilterColumn);
                // Types for which the predicate returns true are hidden; the others keep their
                // visibility as it was.
                compareTypeList.stream()
                        .filter(predicate)
                        .forEach(t -> t.setVisible(false));
            }
        }
    }

    /**
     * True for every type except equal, so used as the predicate it leaves only equal visible.
     */
    public static boolean excludeEqualCompareType(CompareType compareType) {
        return !CompareTypeEnum.EQUAL.getId().equals(compareType.getId());
    }

    /**
     * 是否为大于、大于等于、小于、小于等于比较类型
     * @param compareType
     * @return
     */
    public static boolean isNotEqualCompareType(CompareType compareType) {
        // True only for greater, greater-or-equal, less and less-or-equal, so used as the
        // predicate it hides those four range comparisons.
        String typeId = compareType.getId();
        return CompareTypeEnum.GREATER.getId().equals(typeId) || CompareTypeEnum.GREATEROREQUAL.getId().equals(typeId)
                || CompareTypeEnum.LESS.getId().equals(typeId) || CompareTypeEnum.LESSOREQUAL.getId().equals(typeId);
    }

    /**
     * 通过反射调用getCompareTypes获取比较类型列表，失败时返回空列表
     * @param schemeFilterColumn
     * @return
     */
    private static List<CompareType> getCompareTypeList(SchemeFilterColumn schemeFilterColumn){
        try {
            // getDeclaredMethod finds only a method declared on SchemeFilterColumn itself; any
            // reflection failure is logged and yields an empty list, so nothing is hidden for that
            // column.
            Method method = SchemeFilterColumn.class.getDeclaredMethod("getCompareTypes");
            ReflectionUtils.makeAccessible(method);
            return (List<CompareType>) method.invoke(schemeFilterColumn);
        } catch (Exception e) {
            logger.error("getCompareTypes error:", e);
            return Collections.emptyList();
        }
    }
}
