/*
 * Holds the expression of a serialized CRFormula and lazily extracts the variable names it uses,
 * in the same way as BusinessCRCondition but without a filter.
 */
package kd.macc.faf.bservice;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.formula.FormulaEngine;

public class BusinessCRFormula implements Serializable {

    private static final long serialVersionUID = -544784835735339865L;
    private final String expression;
    private String[] symboFields;

    public BusinessCRFormula(String formulaJson) {
        // Blank JSON gives an empty expression, which later makes getSymboFields return an empty
        // array.
        if (StringUtils.isNotBlank(formulaJson)) {
            CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            this.expression = crFormula.getExpression();
        } else {
            this.expression = "";
        }
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Cached after the first call; not synchronized, so concurrent first calls may extract twice,
     * with equal results.
     */
    public String[] getSymboFields() {
        if (symboFields == null) {
            if (StringUtils.isNotBlank(expression)) {
                this.symboFields = FormulaEngine.extractVariables(expression);
            } else {
                symboFields = new String[0];
            }
        }
        return symboFields;
    }
}
