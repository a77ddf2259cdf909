/*
 * Parses a stored condition JSON for one entity into a query filter and a formula expression, both
 * fixed in the constructor. The JSON first passes through compatibilityJsonText, so a plain filter
 * string becomes a full CRCondition before it is deserialised. The variables named in the
 * expression are extracted lazily and cached.
 */
package kd.macc.faf.bservice;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;

public class BusinessCRCondition implements Serializable {

    private static final long serialVersionUID = -544784835735339865L;

    private final String entitynumber;
    private final QFilter conditionQFilter;
    private final String expression;
    private String[] symboFields;

    public BusinessCRCondition(String entitynumber, String conditionJson) {
        this.entitynumber = entitynumber;
        // Blank JSON yields a null filter and an empty expression, so callers must check
        // getConditionQFilter for null.
        if (StringUtils.isNotBlank(conditionJson)) {
            String crConditionJson = FAFBasicBusinessServiceHelper.compatibilityJsonText(conditionJson);
            CRCondition crCondition = SerializationUtils.fromJsonString(crConditionJson, CRCondition.class);

            // The filter is resolved against the metadata of entitynumber, the entity whose fields
            // the condition refers to.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, crCondition.getFilterCondition());
            filterBuilder.buildFilter(false);
            this.conditionQFilter = filterBuilder.getQFilter();

            this.expression = crCondition.getExpression();
        } else {
            this.conditionQFilter = null;
            this.expression = "";
        }
    }

    public QFilter getConditionQFilter() {
        return conditionQFilter;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Computed on the first call and kept in the field; an empty expression gives a zero-length
     * array rather than null. The cache is not synchronized, so concurrent first calls may each
     * run the extraction.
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

    public String getEntitynumber() {
        return entitynumber;
    }
}
