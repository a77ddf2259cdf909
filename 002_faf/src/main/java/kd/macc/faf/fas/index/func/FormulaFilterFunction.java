/*
 * Filters algox rows by evaluating a configured Excel-style formula that must yield a Boolean. The
 * constructor resolves each symbol field of the condition to a source column index once. test then
 * builds a fresh variable map per row from those indexes and passes it with the expression to the
 * formula engine. Any failure, including a non-Boolean result, is thrown as a business exception
 * that quotes the expression and the row's variables.
 */
package kd.macc.faf.fas.index.func;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.LogFactory;
import kd.macc.faf.bservice.BusinessCRCondition;

public class FormulaFilterFunction extends FilterFunction {

    private static final long serialVersionUID = -2878653008930611000L;
    private final String formula;
    /**
     * Keys are symbol names exactly as the expression uses them, including any ".id" suffix;
     * values are column positions in the source row.
     */
    private final Map<String,Integer> indexMap;
    public FormulaFilterFunction(RowMeta rowMeta, BusinessCRCondition crCondition) {
        setSourceRowMeta(rowMeta);
        formula = crCondition.getExpression();
        indexMap = new LinkedHashMap<>(crCondition.getSymboFields().length);
        String key;
        for (String fields : crCondition.getSymboFields()) {
            // A symbol such as "material.id" is looked up as the column "material", but the map
            // keeps "material.id" so the formula variable name still matches.
            if (fields.endsWith(".id")){
                key = fields.substring(0, fields.length() - 3);
            }else {
                key = fields;
            }
            indexMap.put(fields, rowMeta.getFieldIndex(key, true));
        }
    }

    @Override
    public boolean test(RowX rowX) {
        Map<String,Object> variableMap = new HashMap<>(indexMap.size());
        Set<Map.Entry<String, Integer>> entries = indexMap.entrySet();
        for (Map.Entry<String, Integer> entry : entries) {
            variableMap.put(entry.getKey(), rowX.get(entry.getValue()));
        }

        try {
            Object object = FormulaEngine.execExcelFormula(formula, variableMap);
            // A null or non-Boolean result is rejected here; that exception is caught just below
            // and wrapped again with the expression and variables.
            if (!(object instanceof Boolean)) {
                throw new KDBizException(String.format(ResManager.loadKDString("配置错误，返回值（%1$s），不能作为条件使用。", "FormulaFilterFunction_0", "macc-faf-common"), object));
            }
            return (Boolean)object;
        } catch (Exception e) {
            LogFactory.getLog(FormulaToValueMapFunction.class).error("[faf][algox][func]", e);
            throw new KDBizException(e, new ErrorCode("algox - FormulaFilterFunction", String.format(ResManager.loadKDString("执行过滤表达式时发生错误：“%1$s”，表达式：%2$s ，参数：%3$s。", "FormulaFilterFunction_1", "macc-faf-common"), e.getMessage(), formula,variableMap)));
        }
    }
}
