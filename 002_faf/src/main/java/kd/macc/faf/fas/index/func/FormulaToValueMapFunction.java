/*
 * Maps each input row to a narrower row holding the aggregation's grouping columns followed by one
 * numeric value computed from a formula. The constructor reads the formula and symbol fields from
 * the aggregate process. It resolves symbols to source column indexes with the same ".id"
 * stripping as the filter function. It builds the result metadata from copies of the grouper
 * fields plus one BigDecimal column named by _KEY_CALC. map copies grouper values by position,
 * evaluates the formula with the row's variables, and coerces the result to BigDecimal.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.LogFactory;
import kd.macc.faf.bservice.BusinessCRFormula;
import kd.macc.faf.fas.index.IAggregateProcess;

public class FormulaToValueMapFunction extends MapFunction {
    public static final String _KEY_CALC = "_formula_val";
    private static final long serialVersionUID = 1L;
    private final RowMeta resultRowMeta;
    private final String formula;
    private final Map<String, Integer> indexMap;
    /**
     * Source column index for each grouper field, in the same order as the leading columns of the
     * result row.
     */
    private final Integer[] index_grouper;

    public FormulaToValueMapFunction(RowMeta rowMeta, IAggregateProcess process) {
        BusinessCRFormula crFormula = process.getCrFormula();
        this.formula = crFormula.getExpression();
        this.indexMap = new LinkedHashMap<>(crFormula.getSymboFields().length);

        String key;
        for(String fields : crFormula.getSymboFields()) {
            if (fields.endsWith(".id")) {
                key = fields.substring(0, fields.length() - 3);
            } else {
                key = fields;
            }

            this.indexMap.put(fields, rowMeta.getFieldIndex(key, true));
        }

        String[] grouper = process.grouper();
        this.index_grouper = new Integer[grouper.length];
        // One extra slot holds the computed value; with grouper {"org","period"} the result has
        // three fields and the value sits at index 2.
        Field[] newFields = new Field[grouper.length + 1];

        for(int i = 0; i < grouper.length; ++i) {
            newFields[i] = rowMeta.getField(grouper[i]).copy();
            this.index_grouper[i] = rowMeta.getFieldIndex(grouper[i]);
        }

        newFields[newFields.length - 1] = new Field("_formula_val", DataType.BigDecimalType);
        this.resultRowMeta = new RowMeta(newFields);
    }

    @Override
    public RowX map(RowX rowX) {
        RowX newRow = new RowX(getResultRowMeta().getFieldCount());
        Map<String,Object> variableMap = new HashMap<>(indexMap.size());
        Set<Map.Entry<String, Integer>> entries = indexMap.entrySet();
        for (Map.Entry<String, Integer> entry : entries) {
            variableMap.put(entry.getKey(), rowX.get(entry.getValue()));
        }

        try {
            // Grouper values land at the same positions as their copied fields in resultRowMeta,
            // so the two loops must keep the same order.
            for(int i = 0; i < index_grouper.length ; i++){
                newRow.set(i, rowX.get(index_grouper[i]));
            }

            Object object = FormulaEngine.execExcelFormula(formula, variableMap);
            // A BigDecimal is kept as is. Other Numbers go through their double value, so an
            // Integer 5 becomes 5.0. A String is parsed as a decimal literal, and a non-numeric
            // string throws NumberFormatException, which the catch below wraps. A null result
            // takes the unsupported-type branch.
            if (object instanceof BigDecimal) {
                newRow.set(getResultRowMeta().getFieldCount()-1, object);
            } else if (object instanceof Number) {
                newRow.set(getResultRowMeta().getFieldCount()-1, BigDecimal.valueOf(((Number) object).doubleValue()));
            } else {
                if (!(object instanceof String)) {
                    throw new KDBizException(String.format("return value: %s, not support this type.", object));
                }
                newRow.set(getResultRowMeta().getFieldCount()-1, new BigDecimal(String.valueOf(object)));
            }
            return newRow;
        } catch (Exception e) {
            LogFactory.getLog(FormulaToValueMapFunction.class).error("[faf][algox][func]", e);
            throw new KDBizException(e, new ErrorCode("algox-func", String.format(ResManager.loadKDString("执行聚合对象“公式”时发生错误：“%1$s”，表达式：%2$s，参数：%3$s。", "FormulaToValueMapFunction_0", "macc-faf-common"), e.getMessage(), formula,variableMap)));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

}
