/*
 * Declares the period-comparison settings of an index: the period field, the comparison type codes
 * to produce, a link map and which base comparison variants to fetch.
 */
package kd.macc.faf.fas.index;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;

/**
 * 同环比设置
 */
public interface IComparison extends IProcess{

    /**
     * @return 对应的期间字段名
     */
    String getPeriodFieldName();

   List<String> getComparisonTypeList();



    Map<String, Map<Long, Long>> getLinkMap();



    /**
     * 是否需要对应期间，默认需要
     *
     * @return 是否需要
     */
    default boolean needPeriod() {
        return true;
    }

    /**
     * @return 需要做的同环比获取范围
     */
    default Set<FAFComparisonMetaEnum> getBaseComparisonTypeSet() {
        // By default the set holds only NONE.
        return Collections.singleton(FAFComparisonMetaEnum.NONE);
    }
}
