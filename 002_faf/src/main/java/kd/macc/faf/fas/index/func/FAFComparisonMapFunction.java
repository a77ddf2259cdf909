/*
 * Maps each input row to a row of period-comparison results. The constructor fixes the output
 * layout: the leading group fields, one BigDecimal column per configured comparison code, and,
 * when intermediate fields are kept, the input's non-group fields after them. It also records
 * where each comparison variant's value column sits in the input. map then copies the group values
 * and fills each comparison column with either a raw variant value or a rate or increment against
 * the C_00 value, then copies the remaining fields.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.index.IComparison;

/**
 * 同环比计算
 */
public class FAFComparisonMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private final RowMeta resultRowMeta;
    private final int newLength;
    private final int grouperLength;
    /**
     * Either flag keeps the input's trailing non-group fields in the output.
     */
    private final boolean includeProcess;
    private final List<String> comparisonTypeList;
    /**
     * Keyed by comparison variant code; the value is the input index of the column named by the
     * variant prefix plus the original index number.
     */
    private final Map<String, Integer> indexyoyMap;

    public FAFComparisonMapFunction(RowMeta rowMeta, IComparison comparison) {
        this.comparisonTypeList = comparison.getComparisonTypeList();
        this.grouperLength = comparison.grouper().length;
        this.includeProcess = comparison.isIncludeProcess() || comparison.isMicroservice();
        if (this.includeProcess) {
            //grouper + 新增同环比字段 + 原字段（过滤分组等额外字段不需要因为是复合指标的逻辑判断）
            this.newLength = rowMeta.getFieldCount() + comparisonTypeList.size();
        } else {
            //grouper + 新增同环比字段
            this.newLength = grouperLength + comparisonTypeList.size();
        }
        Field[] resultFields = new Field[newLength];
        // 复制分组字段
        for (int i = 0; i < grouperLength; i++) {
            // Assumes the group fields are the first grouperLength fields of the input.
            resultFields[i] = rowMeta.getFields()[i].copy();
        }
        // 根据配置添加同环比字段
        for (int i = grouperLength; i < grouperLength + comparisonTypeList.size(); i++) {
            String fieldName = FAFComparisonEnum.getFieldName(comparisonTypeList.get(i - grouperLength));
            resultFields[i] = new Field(fieldName, DataType.BigDecimalType);
        }
        // 保留中间处理字段（过滤等额外字段）
        if (this.includeProcess) {
            // Input fields from grouperLength onward land after the comparison columns: with 2
            // group fields, 3 codes and 6 input fields, the output has 9 fields and input fields 2
            // to 5 go to positions 5 to 8.
            for (int i = grouperLength + comparisonTypeList.size(); i < newLength; i++) {
                resultFields[i] = rowMeta.getFields()[i - comparisonTypeList.size()].copy();
            }
        }
        this.resultRowMeta = new RowMeta(resultFields);
        // 获取需要同环比计算的原字段顺序
        this.indexyoyMap = new HashMap<>(3);
        FAFComparisonMetaEnum[] values = FAFComparisonMetaEnum.values();
        for (FAFComparisonMetaEnum metaEnum : values) {
            String prefix = metaEnum.getPrefix();
            // The lookup is non-strict, so a variant whose column is absent from the input does
            // not fail here.
            indexyoyMap.put(metaEnum.getCode(), rowMeta.getFieldIndex(prefix + comparison.getOriginalIndexNumber(), false));
        }
    }

    @Override
    public RowX map(RowX row) {
        RowX newRowX = new RowX(newLength);
        //复制分组字段
        for (int i = 0; i < grouperLength; i++) {
            newRowX.set(i, safeGet(row, i));
        }
        //计算同环比
        for (int i = grouperLength; i < grouperLength + comparisonTypeList.size(); i++) {
            String code = comparisonTypeList.get(i - grouperLength);
            // These three codes are copied as they are; other codes are computed against the C_00
            // value, which serves as the current period.
            if (FAFComparisonEnum.C_00.eq(code) || FAFComparisonEnum.C_05.eq(code)
                    || FAFComparisonEnum.C_06.eq(code)) {
                //需要原值设值
                int index = getIndex(code);
                if (index != -1) {
                    newRowX.set(i, safeGetBigDecimal(row, index));
                }
            } else {
                //同环比取对应值计算
                int index = getIndex(code);
                if (index != -1) {
                    BigDecimal comparisonData = safeGetBigDecimal(row, index);
                    BigDecimal thisData = safeGetBigDecimal(row, getIndex(FAFComparisonEnum.C_00.getCode()));
                    newRowX.set(i, calculate(code, thisData, comparisonData));
                } else {
                    //源指标取不到的时候为空
                    newRowX.set(i, null);
                }
            }
        }
        //复制其余的original字段值
        if (this.includeProcess) {
            for (int i = grouperLength + comparisonTypeList.size(); i < newLength; i++) {
                newRowX.set(i, safeGet(row, i - comparisonTypeList.size()));
            }
        }
        return newRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

    /**
     * Resolves a comparison code to its meta variant and then to its input column; -1 marks a
     * variant with no column.
     */
    private int getIndex(String code) {
        String metaCode = FAFComparisonEnum.getEnum(code).getMetaEnum().getCode();
        return indexyoyMap.getOrDefault(metaCode, -1);
    }

    /**
     * todo 需进行精度控制
     * 根据同比，环比对应数据，计算得出同比，环比
     *
     * @param comparisonType 同比/环比
     * @param thisData       当期数据
     * @param befData        对应的本同比/环比数据
     * @return 同比/环比值
     */
    private BigDecimal calculate(String comparisonType, BigDecimal thisData, BigDecimal befData) {
        // Codes 01 and 03 give a rate at ten decimals. A current value of 120 against 100 gives
        // 0.2000000000, and a current 0 against a nonzero base gives -1. Both zero gives 0.00. A
        // zero base with a nonzero current value, or a null on either side, gives null.
        if ("01".equals(comparisonType) || "03".equals(comparisonType)) {
            //同比增长率(推荐)=(本期数-同期数)/同期数
            BigDecimal yoyRatio = null;
            if (null != befData && null != thisData) {
                if (BigDecimal.ZERO.compareTo(befData) != 0) {
                    if (BigDecimal.ZERO.compareTo(thisData) != 0) {
                        yoyRatio = thisData.subtract(befData).divide(befData, 10, RoundingMode.HALF_UP);
                    } else {
                        yoyRatio = new BigDecimal("-1");
                    }
                } else {
                    if (BigDecimal.ZERO.compareTo(thisData) == 0) {
                        yoyRatio = new BigDecimal("0.00");
                    }
                }
            }
            return yoyRatio;
        }
        // Codes 02 and 04 give the plain difference, so 120 against 100 gives 20; a null on either
        // side gives null.
        if ("02".equals(comparisonType) || "04".equals(comparisonType)) {
            //同比增量=本期数-同期数
            if (null != befData && null != thisData) {
                return thisData.subtract(befData);
            }
        }
        // Any other code yields null.
        return null;
    }


    private Object safeGet(RowX rowX, int index) {
        return rowX != null ? rowX.get(index) : null;
    }

    private BigDecimal safeGetBigDecimal(RowX rowX, int index) {
        return rowX != null ? rowX.getBigDecimal(index) : null;
    }
}
