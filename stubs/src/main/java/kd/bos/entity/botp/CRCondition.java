// Stand-in for the Kingdee Cosmic platform's CRCondition: a condition as saved in JSON (filter rows plus an optional formula).
package kd.bos.entity.botp;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;

public class CRCondition {

    private FilterCondition filterCondition;
    /** the filter as JSON text, as older rules saved it; read into the filter condition by endInit */
    private String filterString;
    private String expression;
    private String exprDesc;
    private boolean initialized;
    private boolean initializing;

    public FilterCondition getFilterCondition() {
        if (filterCondition == null) {
            filterCondition = new FilterCondition();
        }
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void beginInit() {
        initializing = true;
    }

    /** Reads the filter text into the filter condition (when there are no rows yet) and marks the condition initialized. */
    public void endInit() {
        if (!initializing) {
            throw new IllegalStateException("endInit without beginInit");
        }
        initializing = false;
        if (filterString != null && !filterString.trim().isEmpty()
                && (filterCondition == null || filterCondition.getFilterRow().isEmpty())) {
            filterCondition = SerializationUtils.fromJsonString(filterString, FilterCondition.class);
        }
        initialized = true;
    }

    /**
     * The whole condition as one excel-style formula over the rows' field names: each row as a comparison
     * (joined by its and/or logic, grouped by its brackets), then "and" the expression when there is one.
     * No rows and no expression give "true".
     */
    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder sb = new StringBuilder();
        List<SimpleFilterRow> rows = getFilterCondition().getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                sb.append("1".equals(row.getLogic()) ? " or " : " and ");
            }
            sb.append(repeat('(', row.getLeftBracket()));
            sb.append(rowFormula(row));
            sb.append(repeat(')', row.getRightBracket()));
        }
        String filter = sb.toString();
        boolean hasExpression = expression != null && !expression.trim().isEmpty();
        if (filter.isEmpty()) {
            return hasExpression ? expression : "true";
        }
        return hasExpression ? "(" + filter + ") and (" + expression + ")" : filter;
    }

    private static String repeat(char c, String brackets) {
        StringBuilder sb = new StringBuilder();
        if (brackets != null) {
            for (char x : brackets.toCharArray()) {
                if (x == c) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    private static String rowFormula(SimpleFilterRow row) {
        String f = row.getFieldName();
        CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType());
        if (type == null) {
            throw new KDBizException("unknown compare type " + row.getCompareType() + " on field " + f);
        }
        List<FilterValue> values = row.getValue();
        switch (type) {
            case ISNULL:
            case COMBOBOXISNULL:
                return f + " is null";
            case ISNOTNULL:
                return f + " is not null";
            case IN:
            case CHECKBOXIN:
                return f + " in (" + list(f, values) + ")";
            case NOTIN:
                return f + " not in (" + list(f, values) + ")";
            case EQUAL:
            case CHECKBOXEQUAL:
                return values.size() > 1 ? f + " in (" + list(f, values) + ")" : f + " = " + first(f, values);
            case NOTEQUAL:
                return values.size() > 1 ? f + " not in (" + list(f, values) + ")" : f + " <> " + first(f, values);
            case GREATER:
                return f + " > " + first(f, values);
            case GREATEROREQUAL:
                return f + " >= " + first(f, values);
            case LESS:
                return f + " < " + first(f, values);
            case LESSOREQUAL:
                return f + " <= " + first(f, values);
            case LIKE:
                return f + " like " + text("%" + raw(f, values) + "%");
            case NOTLIKE:
                return f + " not like " + text("%" + raw(f, values) + "%");
            case STARTWITH:
                return f + " like " + text(raw(f, values) + "%");
            case ENDWITH:
                return f + " like " + text("%" + raw(f, values));
            default:
                throw new KDBizException("unsupported compare type " + type + " on field " + f);
        }
    }

    private static Object raw(String field, List<FilterValue> values) {
        if (values == null || values.isEmpty() || values.get(0).getValue() == null) {
            throw new KDBizException("the filter row on field " + field + " has no value");
        }
        return values.get(0).getValue();
    }

    private static String first(String field, List<FilterValue> values) {
        return literal(raw(field, values));
    }

    private static String list(String field, List<FilterValue> values) {
        if (values == null || values.isEmpty()) {
            throw new KDBizException("the filter row on field " + field + " has no value");
        }
        StringBuilder sb = new StringBuilder();
        for (FilterValue v : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(literal(v.getValue()));
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Boolean) {
            return v.toString();
        }
        return text(v);
    }

    private static String text(Object v) {
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }
}
