// Stand-in for the Kingdee Cosmic platform's FilterBuilder: turns the rows of a FilterCondition on an entity into one QFilter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Each row gives one QFilter on its (dotted) field: equal, not equal, greater/less (or equal), like (contains,
 * starts with, ends with, and their negation), in / not in, is null / is not null. Rows join with their logic
 * ("0" and, "1" or; "and" binds first) and group with their brackets. Values of date fields given as
 * yyyy-MM-dd text are compared as dates. No rows give an always-true filter (1 = 1).
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final DefaultFilterValueSetter valueSetter;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this(entityType, filterCondition, new DefaultFilterValueSetter(), false, null);
    }

    public FilterBuilder(String entityNumber, FilterCondition filterCondition) {
        this(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
    }

    /** The form's model is kept for the callers; the rows' own values are used. */
    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, kd.bos.entity.datamodel.IDataModel model) {
        this(entityType, filterCondition);
    }

    /** The flag is kept for the callers; the stand-in builds the same filter for either value. */
    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, boolean flag) {
        this(entityType, filterCondition, new DefaultFilterValueSetter(), flag, null);
    }

    /** The flag and context are kept for the callers; the values of each row come from the value setter. */
    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, DefaultFilterValueSetter valueSetter,
                         boolean flag, Object context) {
        this.entityType = entityType;
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        this.valueSetter = valueSetter == null ? new DefaultFilterValueSetter() : valueSetter;
    }

    /** Builds the filter (the flag is kept for the callers; the stand-in builds the same filter for either value). */
    public void buildFilter(boolean flag) {
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        if (rows == null || rows.isEmpty()) {
            qFilter = new QFilter("1", QCP.equals, 1);
            return;
        }
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                tokens.add("1".equals(row.getLogic()) ? "or" : "and");
            }
            for (int k = 0; k < count(row.getLeftBracket(), '('); k++) {
                tokens.add("(");
            }
            tokens.add(rowFilter(row));
            for (int k = 0; k < count(row.getRightBracket(), ')'); k++) {
                tokens.add(")");
            }
        }
        Parser parser = new Parser(tokens);
        qFilter = parser.or();
        if (parser.pos != tokens.size()) {
            throw new KDBizException("filter brackets do not match");
        }
    }

    /** The built filter as text. */
    public FilterObject getFilterObject() {
        return new FilterObject(getQFilter().toString());
    }

    public QFilter getQFilter() {
        if (qFilter == null) {
            buildFilter(false);
        }
        return qFilter;
    }

    private static int count(String text, char c) {
        int n = 0;
        if (text != null) {
            for (char x : text.toCharArray()) {
                if (x == c) {
                    n++;
                }
            }
        }
        return n;
    }

    private QFilter rowFilter(SimpleFilterRow row) {
        String field = row.getFieldName();
        if (field == null || field.trim().isEmpty()) {
            throw new KDBizException("a filter row has no field");
        }
        CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType());
        if (type == null) {
            throw new KDBizException("unknown compare type " + row.getCompareType() + " on field " + field);
        }
        List<Object> values = convert(field, valueSetter.getFieldValue(row));
        switch (type) {
            case ISNULL:
            case COMBOBOXISNULL:
                return new QFilter(field, QCP.is_null, null);
            case ISNOTNULL:
                return new QFilter(field, QCP.is_notnull, null);
            case IN:
            case CHECKBOXIN:
                return new QFilter(field, QCP.in, need(field, values));
            case NOTIN:
                return new QFilter(field, QCP.not_in, need(field, values));
            case EQUAL:
            case CHECKBOXEQUAL:
                need(field, values);
                return values.size() > 1 ? new QFilter(field, QCP.in, values) : new QFilter(field, QCP.equals, values.get(0));
            case NOTEQUAL:
                need(field, values);
                return values.size() > 1 ? new QFilter(field, QCP.not_in, values) : new QFilter(field, QCP.not_equals, values.get(0));
            case GREATER:
                return new QFilter(field, QCP.large_than, need(field, values).get(0));
            case GREATEROREQUAL:
                return new QFilter(field, QCP.large_equals, need(field, values).get(0));
            case LESS:
                return new QFilter(field, QCP.less_than, need(field, values).get(0));
            case LESSOREQUAL:
                return new QFilter(field, QCP.less_equals, need(field, values).get(0));
            case LIKE:
                return new QFilter(field, QCP.like, "%" + need(field, values).get(0) + "%");
            case NOTLIKE:
                return new QFilter(field, QCP.not_like, "%" + need(field, values).get(0) + "%");
            case STARTWITH:
                return new QFilter(field, QCP.like, need(field, values).get(0) + "%");
            case ENDWITH:
                return new QFilter(field, QCP.like, "%" + need(field, values).get(0));
            default:
                throw new KDBizException("unsupported compare type " + type + " on field " + field);
        }
    }

    private static List<Object> need(String field, List<Object> values) {
        if (values.isEmpty()) {
            throw new KDBizException("the filter row on field " + field + " has no value");
        }
        return values;
    }

    /** Text values of a date field become dates; blank values are dropped. */
    private List<Object> convert(String field, List<Object> values) {
        List<Object> out = new ArrayList<>();
        IDataEntityProperty property = null;
        if (entityType != null && !field.contains(".")) {
            property = entityType.getAllFields().get(field);
        }
        boolean dateField = property != null && Date.class.isAssignableFrom(property.getPropertyType());
        for (Object v : values) {
            if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
                continue;
            }
            if (dateField && v instanceof String) {
                Date d = FormulaEngine.toDate(v);
                out.add(d == null ? v : d);
            } else {
                out.add(v);
            }
        }
        return out;
    }

    /** Reads the and/or/bracket token list ("and" binds first) into nested QFilters. */
    private static final class Parser {
        private final List<Object> tokens;
        private int pos;

        Parser(List<Object> tokens) {
            this.tokens = tokens;
        }

        QFilter or() {
            List<QFilter> terms = new ArrayList<>();
            terms.add(and());
            while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
                pos++;
                terms.add(and());
            }
            return join(terms, false);
        }

        private QFilter and() {
            List<QFilter> terms = new ArrayList<>();
            terms.add(term());
            while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
                pos++;
                terms.add(term());
            }
            return join(terms, true);
        }

        private QFilter term() {
            if (pos >= tokens.size()) {
                throw new KDBizException("filter brackets do not match");
            }
            Object t = tokens.get(pos++);
            if ("(".equals(t)) {
                QFilter inner = or();
                if (pos >= tokens.size() || !")".equals(tokens.get(pos))) {
                    throw new KDBizException("filter brackets do not match");
                }
                pos++;
                return inner;
            }
            if (t instanceof QFilter) {
                return (QFilter) t;
            }
            throw new KDBizException("filter brackets do not match");
        }

        /** Joins terms with one operator; a head that already carries joins is grouped first (1 = 1 and head). */
        private static QFilter join(List<QFilter> terms, boolean and) {
            QFilter head = terms.get(0);
            if (terms.size() == 1) {
                return head;
            }
            if (!head.getNests(false).isEmpty()) {
                head = new QFilter("1", QCP.equals, 1).and(head);
            }
            for (int i = 1; i < terms.size(); i++) {
                if (and) {
                    head.and(terms.get(i));
                } else {
                    head.or(terms.get(i));
                }
            }
            return head;
        }
    }
}
