/*
 * Evaluates a composite index formula on each input row. Input rows hold the group fields first,
 * then elementary index values whose names carry the comparison variant prefix. The constructor
 * builds the output layout: the group fields, optionally one column per formula argument, and a
 * final BigDecimal column for the result. map strips the prefix from each value name to build
 * formula parameters and optionally fills the argument columns. It then evaluates the flattened
 * elementary formula, leaving the result null when any parameter is null or the arithmetic fails.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.formula.FormulaCalculatorHelper;
import kd.macc.faf.fas.index.IFormulaProcess;
import kd.macc.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 复合指标公式计算MapFunction
 */
public class FAFCompositeIndexFormulaCalcMapFunction extends MapFunction {

    private static final Long serialVersionUID = 1L;

    private final RowMeta sourceRowMeta;
    private final RowMeta resultRowMeta;

    /**
     * 基本指标公式
     */
    private final String indexFormula;
    /**
     * 基本指标项集
     */
    private final List<FAFIndex> indexFormulaArgs;
    /**
     * 摊平后的基本指标公式
     */
    private final String flatElementaryIndexFormula;
    /**
     * 分组字段对应的序号组
     */
    private final String[] groupNumbers;
    /**
     * 是否包含中间处理字段
     */
    private final boolean isIncludeProcess;
    /**
     * 前缀
     */
    private final String prefix;

    /**
     * cmeta fixes the field-name prefix, so one instance handles one comparison variant.
     */
    public FAFCompositeIndexFormulaCalcMapFunction(
            RowMeta rowMeta, IFormulaProcess process, String[] groupNumbers, FAFComparisonMetaEnum cmeta) {
        this.sourceRowMeta = rowMeta;
        this.indexFormula = process.getIndexformula();
        this.indexFormulaArgs = process.getIndexformulaargs();
        this.flatElementaryIndexFormula = process.getFlatElementaryIndexFormula();
        this.groupNumbers = groupNumbers;
        this.isIncludeProcess = process.isIncludeProcess();
        this.prefix = cmeta.getPrefix();
        //字段：grouper + 基本指标项集 + 数值结果
        int fieldsSize;
        if (this.isIncludeProcess) {
            fieldsSize = groupNumbers.length + indexFormulaArgs.size() + 1;
        } else {
            fieldsSize = groupNumbers.length + 1;
        }
        final Field[] resultFields = new Field[fieldsSize];
        for (int i = 0; i <= resultFields.length - 1; i++) {
            if (i < groupNumbers.length) {
                // Group fields are reused from the input by position, so they must lead the input
                // meta.
                resultFields[i] = sourceRowMeta.getField(i);
            } else if (i == resultFields.length - 1) {
                //基本指标结果新增为复合指标num+prefix
                String fieldName = process.getFieldName(this.prefix);
                resultFields[i] = new Field(fieldName, DataType.BigDecimalType);
            } else {
                FAFIndex fasIndex = indexFormulaArgs.get(i - groupNumbers.length);
                String fieldName = fasIndex.getFieldName(this.prefix);
                if (fasIndex instanceof FAFElementaryIndex) {
                    //基本指标项从原RowMeta中取值（同比，环比可能）
                    resultFields[i] = sourceRowMeta.getField(fieldName);
                } else {
                    //复合指标项集num+prefix
                    resultFields[i] = new Field(fieldName, DataType.BigDecimalType);
                }
            }
        }
        this.resultRowMeta = new RowMeta(resultFields);
    }

    @Override
    public RowX map(RowX rowX) {
        int sourceFieldCount = sourceRowMeta.getFieldCount();
        int resultFieldCount = resultRowMeta.getFieldCount();
        RowX newRowX = new RowX(resultFieldCount);
        Map<String, BigDecimal> formulaIndexParams = new LinkedHashMap<>(resultFieldCount);
        Map<String, BigDecimal> flatFormulaElementaryIndexParams = new LinkedHashMap<>(sourceFieldCount);
        //解析基本指标公式参数
        for (int i = groupNumbers.length; i < sourceFieldCount; i++) {
            Object elementaryIndexValue = rowX.get(i);
            String fieldName = sourceRowMeta.getField(i).getName();
            //移除前缀
            flatFormulaElementaryIndexParams.put(removePrefix(fieldName), convertToBigDecimal(elementaryIndexValue));
        }
        //复制维度
        for (int i = 0; i < groupNumbers.length; i++) {
            newRowX.set(i, rowX.get(i));
        }
        String formula;
        //复合指标公式里的基本指标设值
        if (this.isIncludeProcess) {
            //解析摊平的基本指标公式
            formula = this.flatElementaryIndexFormula;
            formulaIndexParams.putAll(flatFormulaElementaryIndexParams);
            // The argument columns follow the order of indexFormulaArgs, offset by the number of
            // group fields.
            for (int i = groupNumbers.length; i < resultFieldCount - 1; i++) {
                //复合指标中间的基本指标
                FAFIndex fasIndex = indexFormulaArgs.get(i - groupNumbers.length);
                String fieldName = this.prefix + fasIndex.getOriginalIndexNumber();
                Object result;
                if (fasIndex instanceof FAFCompositeIndex) {
                    // A nested composite argument is recomputed from its own flattened formula
                    // over the same elementary parameters, and it is null if that arithmetic
                    // fails.
                    String flatElementaryIndexFormula =
                            ((FAFCompositeIndex) fasIndex).getFlatElementaryIndexFormula();
                    result = calculateFormula(flatElementaryIndexFormula, flatFormulaElementaryIndexParams);
                } else {
                    //TODO 精确度
                    result = rowX.get(sourceRowMeta.getFieldIndex(fieldName));
                    // A missing elementary value becomes 0.00 or 0 depending on the field type;
                    // for other types it stays null and then blanks the final result.
                    if (result == null) {
                        DataType dataType = sourceRowMeta.getField(fieldName).getDataType();
                        if (dataType instanceof BigDecimalType) {
                            result = new BigDecimal("0.00");
                        } else if (dataType instanceof IntegerType) {
                            result = 0;
                        }
                    }
                }
                // Parameters are keyed by the unprefixed index number, matching the names produced
                // by removePrefix.
                formulaIndexParams.put(fasIndex.getOriginalIndexNumber(),
                        result == null ? null : new BigDecimal(result.toString()));
                newRowX.set(i, result);
            }
        } else {
            formula = this.flatElementaryIndexFormula;
            formulaIndexParams.putAll(flatFormulaElementaryIndexParams);
        }
        //结果为空时
        for (BigDecimal indexParam : formulaIndexParams.values()) {
            if (indexParam == null) {
                newRowX.set(resultFieldCount - 1, null);
                return newRowX;
            }
        }
        //复合指标计算
        newRowX.set(resultFieldCount - 1, calculateFormula(formula, formulaIndexParams));
        return newRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    /**
     * 公式计算
     *
     * @param indexFormula  公式
     * @param formulaParams 公式参数
     * @return 计算结果
     */
    private BigDecimal calculateFormula(String indexFormula, Map<String, BigDecimal> formulaParams) {
        try {
            // An ArithmeticException, such as division by zero, becomes a null result; any other
            // failure is rethrown as a business exception carrying the cause's message when there
            // is a cause.
            return FormulaCalculatorHelper.calculate(indexFormula, formulaParams);
        } catch (ArithmeticException ae) {
            return null;
        } catch (Error | Exception e) {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            throw new KDBizException(message);
        }
    }

    private String removePrefix(String fieldName) {
        // Drops as many leading characters as the prefix has, without checking that the name
        // starts with it: with a three-character prefix, "abcREV" becomes "REV".
        return fieldName.substring(this.prefix.length());
    }

    /**
     * 基本指标值转换为BigDecimal
     *
     * @param value 指标值
     */
    private BigDecimal convertToBigDecimal(Object value) {
        // Integer and Long values convert exactly and a parsable string is used as parsed;
        // unparsable strings, nulls and any other type all count as 0.00.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer) {
            return new BigDecimal((Integer) value);
        }
        if (value instanceof Long) {
            return new BigDecimal((Long) value);
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(String.valueOf(value));
            } catch (Exception ignore) {
                // 无法解析时按0处理
                return new BigDecimal("0.00");
            }
        }
        return new BigDecimal("0.00");
    }
}
