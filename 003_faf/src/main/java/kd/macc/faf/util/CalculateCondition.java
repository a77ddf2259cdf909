/*
 * Wraps one entity's list of conditional formulas and turns it into script text and field lists.
 * tranCondition builds an if-chain in which each condition returns its own position. parseProperty
 * collects every field used by the filters and formulas, qualified with its entry path. It also
 * stores each formula rewritten with those qualified names, so getCalculateExpress(i) belongs to
 * the i-th condition. Both results are computed once and then reused. The constructors that take
 * an entity number load its metadata; the no-arg constructor leaves the metadata and conditions
 * unset.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.formula.FormulaEngine;
import kd.bos.util.StringUtils;

public class CalculateCondition {
    private String entityNumber;
    private CRValByConditions crValByConditions;
    /**
     * Stays null until tranCondition has run on a non-empty condition list.
     */
    private String conditionScript;
    private MainEntityType billEntity;
    /**
     * Filled by parseProperty in condition order, so that position i matches condition i.
     */
    private List<String> expressList;
    private Set<String> fieldSet;

    public CalculateCondition() {
        this.expressList = new ArrayList<>(2);
        this.fieldSet = new HashSet<>(2);
    }

    public CalculateCondition(String entityNumber, CRValByConditions crValByConditions) {
        this.entityNumber = entityNumber;
        this.crValByConditions = crValByConditions;
        this.billEntity = EntityMetadataCache.getDataEntityType(entityNumber);
        this.expressList = new ArrayList<>(2);
        this.fieldSet = new HashSet<>(2);
    }

    public CalculateCondition(String entityNumber, String formulaStr) {
        this.entityNumber = entityNumber;
        this.crValByConditions = SerializationUtils.fromJsonString(formulaStr, CRValByConditions.class);
        this.billEntity = EntityMetadataCache.getDataEntityType(entityNumber);
        this.expressList = new ArrayList<>(2);
        this.fieldSet = new HashSet<>(2);
    }


    /**
     * A non-empty script makes this a no-op, so later changes to the conditions are not picked up.
     */
    public void tranCondition() {
        if (StringUtils.isNotEmpty(conditionScript)) {
            return;
        }
        List<CRValByCondition> conditionList = crValByConditions.getItems();
        if (conditionList == null || conditionList.isEmpty()) {
            return;
        }
        StringBuilder scriptBuilder = new StringBuilder();
        int i = 0;
        for (CRValByCondition item : conditionList) {
            CRCondition condition = item.getCondition();
            // 获取过滤条件
            String express = filterToExpress(condition.getFilterCondition());
            // With two conditions the script is "if (exprA) { return 0; } if (exprB) { return 1;
            // }", so evaluation yields the index of the first condition that matches.
            String ifStm = String.format("if (%s) {\n   return %d;\n}\n", express,i);
            scriptBuilder.append(ifStm);
            i++;
        }
        conditionScript = scriptBuilder.toString();
    }


    public String filterToExpress(FilterCondition filterCondition) {
        // Delegates to ScriptBuilder with the entity metadata and returns only the script value,
        // dropping the description.
        ScriptBuilder scriptBuilder = new ScriptBuilder(billEntity,filterCondition);
        ScriptBuilder.ValueAndDesc buildScripts = scriptBuilder.buildScript();
        return buildScripts.getValue();
    }


    /**
     * expressList is filled only on the first run that has conditions. getCalculateExpress
     * therefore needs this method to have been called first.
     */
    public Set<String> parseProperty() {
        List<CRValByCondition> conditionList = crValByConditions.getItems();
        if (conditionList == null || conditionList.isEmpty()) {
            return fieldSet;
        }
        // A non-empty set marks an earlier run; returning here stops expressList from receiving
        // duplicate entries.
        if (!fieldSet.isEmpty()) {
            return fieldSet;
        }
        Map<String, IDataEntityProperty> allFields = billEntity.getAllFields();

        for (CRValByCondition item : conditionList) {
            CRCondition condition = item.getCondition();
            FilterCondition filter = condition.getFilterCondition();
            List<SimpleFilterRow> list = filter.getFilterRow();
            for (SimpleFilterRow filterRow : list) {
                String filterName = suppertEntry(filterRow.getFieldName(), allFields);
                fieldSet.add(filterName);
            }

            String expression = item.getFormula().getExpression();
            String[] scriptFieldArray = FormulaEngine.extractVariables(expression);
            for (String scriptField : scriptFieldArray) {
                String fullFieldName = suppertEntry(scriptField, allFields);
                fieldSet.add(fullFieldName);
                if (!fullFieldName.equals(scriptField)) {
                    // The lookarounds stop a match inside a longer name or a dotted path. For
                    // example, qty qualified as entryentity.qty turns "qty*2" into
                    // "(entryentity.qty)*2", but leaves "qty2" untouched. quoteReplacement keeps
                    // any $ or backslash literal.
                    expression = expression.replaceAll("(?<![\\w.])" + Pattern.quote(scriptField) + "(?![\\w.])", Matcher.quoteReplacement('(' + fullFieldName + ')'));
                }
            }
            expressList.add(expression);
        }

        return fieldSet;
    }

    /**
     * Uses the part before the first dot to find the property, so that property must exist in
     * allFields. Its parent's name is prefixed when the parent is not the main entity, and the
     * grandparent's name is prefixed as well when that is also not the main entity. A field on a
     * sub-entry under entryentity becomes "entryentity.subentryentity.<field>".
     */
    private String suppertEntry(String field, Map<String, IDataEntityProperty> allFields) {
        String metaField = field;
        // A dot in position 0 is not treated as a separator.
        if (field.indexOf(".") > 0) {
            metaField = field.substring(0, field.indexOf("."));
        }
        IDataEntityProperty property = allFields.get(metaField);
        IDataEntityType parent = property.getParent();
        if (!entityNumber.equals(parent.getName())) {
            metaField = parent.getName() + "." + field;
            IDataEntityType grandParent = parent.getParent();
            if (!entityNumber.equals(grandParent.getName())) {
                metaField = grandParent.getName() + "." + metaField;
            }
        } else {
            metaField = field;
        }
        return metaField;
    }

    /**
     * The index is a condition's position; calling this before parseProperty has filled the list
     * throws IndexOutOfBoundsException.
     */
    public String getCalculateExpress(int index) {
        return expressList.get(index);
    }


    /**
     * Collects the filter values of rows whose qualified field is the sub-entry flexfield. Null
     * values are dropped and the rest are turned into strings. The result is rebuilt on every call
     * and not cached.
     */
    public Set<String> GetSubEntryFlexFieldValue(){
        List<CRValByCondition> conditionList = crValByConditions.getItems();
        Set<String> flexFieldValue = new HashSet<>(10);
        if (conditionList == null || conditionList.isEmpty()) {
            return flexFieldValue;
        }
        Map<String, IDataEntityProperty> allFields = billEntity.getAllFields();
        for (CRValByCondition item : conditionList) {
            CRCondition condition = item.getCondition();
            FilterCondition filter = condition.getFilterCondition();
            List<SimpleFilterRow> list = filter.getFilterRow();
            for (SimpleFilterRow filterRow : list) {
                String filterName = suppertEntry(filterRow.getFieldName(), allFields);
                if ("entryentity.subentryentity.flexfield".equals(filterName)) {
                    flexFieldValue.addAll(
                            filterRow.getValue()
                                    .stream()
                                    .map(FilterValue::getValue)
                                    .filter(Objects::nonNull)
                                    .map(Object::toString)
                                    .collect(Collectors.toSet())
                              );
                }
            }
        }
        return flexFieldValue;
    }
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }


    public void setCrValByConditions(CRValByConditions crValByConditions) {
        this.crValByConditions = crValByConditions;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public CRValByConditions getCrValByConditions() {
        return crValByConditions;
    }

    public String getConditionScript() {
        return conditionScript;
    }

    public MainEntityType getBillEntity() {
        return billEntity;
    }
}
