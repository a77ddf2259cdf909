/*
 * Accumulates running totals for one dimension, split by dimension value, of a contrast figure and
 * an actual figure. Each add call folds one amount into a two-slot array for that value. The array
 * is created at zero the first time the value is seen.
 */
package kd.macc.faf.fas.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 存放每个维度的实际值和对比值
 */
public class DimensionAdtributorData {

    private Long dimId;

    private String dimNumber;

    /**
     * key: 维度业务值， value：维度值对应的指标值
     */
    private Map<Object, BigDecimal[]> dimValueMap = new HashMap<>();

    public DimensionAdtributorData(Long dimId, String dimNumber) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
    }

    /**
     * A null amount counts as zero but still registers the key, so a value seen only with nulls
     * appears as [0, 0]; for example, adding 5 then 3 for key "A" leaves slot 1 at 8.
     */
    public void addActualValue(Object dimValue, BigDecimal actualValue) {
        if (actualValue == null) {
            // 0 可与作为初始值
            actualValue = BigDecimal.ZERO;
        }
        // 数据[0]: 对比值  数据[1]： 实际值
        BigDecimal[] oldValue = this.dimValueMap.computeIfAbsent(
                dimValue, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        oldValue[1] = actualValue.add(oldValue[1]);
    }

    /**
     * Same as the actual-value method but adds into slot 0; contrast 10 and actual 8 for key "A"
     * share one array, giving [10, 8].
     */
    public void addContrastValue(Object dimValue, BigDecimal contrastValue) {
        if (contrastValue == null) {
            // 0 可与作为初始值
            contrastValue = BigDecimal.ZERO;
        }
        BigDecimal[] oldValue = this.dimValueMap.computeIfAbsent(
                dimValue, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        oldValue[0] = contrastValue.add(oldValue[0]);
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

    /**
     * Returns the live map, so caller changes alter the totals; keys match by the equals and
     * hashCode of the dimension value objects.
     */
    public Map<Object, BigDecimal[]> getDimValueMap() {
        return dimValueMap;
    }
}
