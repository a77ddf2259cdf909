// Stand-in for the Kingdee Cosmic platform's QFilter: a condition evaluated on in-memory rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.MemoryStore;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** A test that the property is empty. */
    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    /** Replaces the property compared. */
    public void __setProperty(String property) {
        this.property = property;
    }

    /** Replaces the value compared against. */
    public void __setValue(Object value) {
        this.value = value;
    }

    /** A copy of this filter with copies of its nested filters. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] n : nest) {
            copy.nest.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return copy;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nest.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nest.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * A filter from text: comparisons "left op right" joined by "and", where right is "?" (the next parameter) or a
     * literal; "1=1" is always true and "1=0" always false.
     */
    public static QFilter of(String expression, Object... params) {
        QFilter result = null;
        int next = 0;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(.+?)\\s*(>=|<=|!=|<>|=|>|<)\\s*(.+?)\\s*$").matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("QFilter.of: cannot read " + part);
            }
            Object value;
            String right = m.group(3);
            if ("?".equals(right)) {
                value = params[next++];
            } else if (right.length() > 1 && right.startsWith("'") && right.endsWith("'")) {
                value = right.substring(1, right.length() - 1);
            } else {
                value = right;
            }
            QFilter f = new QFilter(m.group(1), m.group(2), value);
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filters joined to this one with and/or, in order; deep: also the ones joined to those, depth first. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] n : nest) {
            QFilter f = (QFilter) n[1];
            list.add(new QFilterNest("and".equals(n[0]), f));
            if (deep) {
                list.addAll(f.getNests(true));
            }
        }
        return list;
    }

    /** One filter joined to another with and/or. */
    public static class QFilterNest {
        private final boolean and;
        private final QFilter filter;

        public QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public String getOp() {
            return and ? "and" : "or";
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /**
     * All filters hold on the row. An entry their paths go through is joined once, as the platform's ORM joins it: the
     * row matches when they hold together on one row of that entry (on each of its entries, one row at a time).
     */
    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        String entry = joinedEntry(filters, row);
        if (entry != null) {
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                if (matchesAll(filters, onEntryRow(row, entry, entryRow))) {
                    return true;
                }
            }
            return false;
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.testRow(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** An entry of the row with more than one row that a path of the filters (or of those joined to them) goes through. */
    private static String joinedEntry(QFilter[] filters, DynamicObject row) {
        List<QFilter> all = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                all.add(f);
                f.getNests(true).forEach(n -> all.add(n.getFilter()));
            }
        }
        for (QFilter f : all) {
            int dot = f.property == null ? -1 : f.property.indexOf('.');
            Object head = dot > 0 ? row.get(f.property.substring(0, dot)) : null;
            if (head instanceof DynamicObjectCollection && ((DynamicObjectCollection) head).size() > 1) {
                return f.property.substring(0, dot);
            }
        }
        return null;
    }

    /** The row as a join gives it with one row of its entry: a shallow copy whose entry holds that row only. */
    public static DynamicObject onEntryRow(DynamicObject row, String entry, DynamicObject entryRow) {
        DynamicObject single = new DynamicObject(row.getDynamicObjectType());
        single.getValues().putAll(row.getValues());
        DynamicObjectCollection rows = row.getDynamicObjectCollection(entry);
        single.getValues().put(entry, new DynamicObjectCollection(rows.getDynamicObjectType(), single, Collections.singletonList(entryRow)));
        return single;
    }

    /** The filter holds on the row, an entry its paths go through joined once (see matchesAll). */
    public boolean test(DynamicObject row) {
        return matchesAll(toArray(), row);
    }

    /** "and" binds before "or", as in SQL. */
    private boolean testRow(DynamicObject row) {
        boolean result = testSelf(row);
        boolean orSoFar = false;
        for (Object[] n : nest) {
            if ("and".equals(n[0])) {
                result = result && ((QFilter) n[1]).testRow(row);
            } else {
                orSoFar = orSoFar || result;
                result = ((QFilter) n[1]).testRow(row);
            }
        }
        return orSoFar || result;
    }

    private boolean testSelf(DynamicObject row) {
        if ("1".equals(property) && "=".equals(cp)) {
            return String.valueOf(value).equals("1");
        }
        List<Object> values = resolve(row, property);
        if (values.isEmpty()) {
            values.add(null);
        }
        return values.stream().anyMatch(this::compare);
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case ">":
                return v != null && cmp(v, value) > 0;
            case ">=":
                return v != null && cmp(v, value) >= 0;
            case "<":
                return v != null && cmp(v, value) < 0;
            case "<=":
                return v != null && cmp(v, value) <= 0;
            case "in":
            case "not in":
                return items(value).stream().anyMatch(x -> eq(v, x)) == "in".equals(cp);
            case "like":
            case "not like":
            case "ftlike":
                return (v != null && like(scalar(v).toString(), String.valueOf(value))) != "not like".equals(cp);
            case "is null":
                return v == null || "".equals(scalar(v).toString().trim());
            case "is not null":
                return v != null && !"".equals(scalar(v).toString().trim());
            default:
                throw new IllegalArgumentException("QFilter: unknown compare " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches("(?s)" + re);
    }

    private static Collection<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                l.add(java.lang.reflect.Array.get(value, i));
            }
            return l;
        }
        List<Object> l = new ArrayList<>();
        l.add(value);
        return l;
    }

    static Object scalar(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static boolean eq(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (isNum(a) && isNum(b)) {
            return num(a).compareTo(num(b)) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int cmp(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (isNum(a) && isNum(b)) {
            return num(a).compareTo(num(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static boolean isNum(Object o) {
        return o instanceof Number || (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?"));
    }

    private static BigDecimal num(Object o) {
        return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
    }

    /** Values a dotted path reaches: through references (an id is looked up) and entry rows. */
    public static List<Object> resolve(DynamicObject row, String path) {
        List<Object> current = new ArrayList<>();
        current.add(row);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof Collection) {
                    for (Object r : (Collection<?>) o) {
                        next.add(step(r, part));
                    }
                } else if (o != null) {
                    next.add(step(o, part));
                }
            }
            current = next;
        }
        List<Object> flat = new ArrayList<>();
        for (Object o : current) {
            if (o instanceof Collection) {
                flat.addAll((Collection<?>) o);
            } else {
                flat.add(o);
            }
        }
        return flat;
    }

    private static Object step(Object o, String part) {
        if (o instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) o;
            if (d.getValues().containsKey(part) || !"id".equals(part)) {
                return d.get(part);
            }
            return d.getPkValue();
        }
        if ("id".equals(part)) {
            return o;
        }
        DynamicObject ref = MemoryStore.get().findById(o);
        return ref == null ? null : ref.get(part);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] n : nest) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }
}
