// Stand-in engine shared by the platform's algo DataSet and algox DataSetX: rows (Object[]) with their RowMeta and the
// operations both compute on them; expressions go through kd.bos.formula.FormulaEngine.
package kd.bos.algo.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

public final class Table {

    /** Join kinds. */
    public enum JoinKind { INNER, LEFT, FULL }

    /** Aggregates of a group by. */
    public enum AggKind { SUM, COUNT, COUNT_DISTINCT, AVG, MAX, MIN }

    /** One aggregate column: its kind, the source fields (none for count) and the result name. */
    public static final class Agg {
        final AggKind kind;
        final String[] fields;
        final String alias;

        public Agg(AggKind kind, String[] fields, String alias) {
            this.kind = kind;
            this.fields = fields;
            this.alias = alias;
        }
    }

    private final RowMeta meta;
    private final List<Object[]> rows;

    public Table(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta meta() {
        return meta;
    }

    public List<Object[]> rows() {
        return rows;
    }

    // ------------------------------------------------------------------ expressions

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "is", "null", "in", "like", "true", "false", "as"));

    /** An item "expr", "expr as alias" or "expr alias": {expression, alias or null}. */
    static String[] exprAndAlias(String item) {
        String s = item.trim();
        String[] as = s.split("\\s+(?i:as)\\s+");
        if (as.length == 2 && as[1].trim().matches("[A-Za-z_][\\w.]*")) {
            return new String[] {as[0].trim(), as[1].trim()};
        }
        int cut = s.lastIndexOf(' ');
        if (cut > 0) {
            String alias = s.substring(cut + 1);
            String before = s.substring(0, cut).trim();
            String lastWord = before.substring(before.lastIndexOf(' ') + 1);
            char end = before.charAt(before.length() - 1);
            boolean operandBefore = Character.isLetterOrDigit(end) || end == '_' || end == ')' || end == '\'' || end == '"';
            if (alias.matches("[A-Za-z_]\\w*") && !KEYWORDS.contains(alias.toLowerCase(Locale.ROOT)) && operandBefore
                    && !KEYWORDS.contains(lastWord.toLowerCase(Locale.ROOT))) {
                return new String[] {before, alias};
            }
        }
        return new String[] {s, null};
    }

    /** Evaluates a parsed expression on one row; variables are the row's columns by name or alias. */
    public static Object eval(Expr expr, RowMeta meta, Object[] row) {
        return FormulaEngine.evaluate(expr, name -> row[meta.getFieldIndex(name)]);
    }

    /** The truth of a condition expression on one row. */
    public static boolean test(Expr expr, RowMeta meta, Object[] row) {
        return FormulaEngine.isTrue(eval(expr, meta, row));
    }

    // ------------------------------------------------------------------ operations

    /** Columns by expression, each "expr [as] alias"; a plain column keeps its type. */
    public Table select(String[] items) {
        int n = items.length;
        Field[] fields = new Field[n];
        Expr[] exprs = new Expr[n];
        int[] direct = new int[n];
        for (int i = 0; i < n; i++) {
            String[] ea = exprAndAlias(items[i]);
            int index = meta.getFieldIndex(ea[0], false);
            direct[i] = index;
            String name = ea[1] != null ? ea[1] : ea[0];
            if (index >= 0) {
                fields[i] = new Field(name, meta.getField(index).getDataType());
            } else {
                exprs[i] = FormulaEngine.parseFormula(ea[0]);
                fields[i] = new Field(name, null);
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = direct[i] >= 0 ? row[direct[i]] : eval(exprs[i], meta, row);
            }
            out.add(values);
        }
        typeComputed(fields, exprs, out);
        return new Table(new RowMeta(fields), out);
    }

    /** Gives computed columns the type of their first non-null value (integral literals stay Integer). */
    private static void typeComputed(Field[] fields, Expr[] exprs, List<Object[]> out) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getDataType() != null) {
                continue;
            }
            DataType type = DataType.AnyType;
            for (Object[] row : out) {
                if (row[i] != null) {
                    type = DataType.ofJavaType(row[i].getClass());
                    break;
                }
            }
            if (out.isEmpty() && exprs[i] != null && exprs[i].getKind() == Expr.Kind.LITERAL && exprs[i].getValue() != null) {
                type = DataType.ofJavaType(exprs[i].getValue().getClass());
            }
            fields[i].setDataType(type);
        }
    }

    public Table filter(String condition) {
        Expr expr = FormulaEngine.parseFormula(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (test(expr, meta, row)) {
                out.add(row);
            }
        }
        return new Table(meta, out);
    }

    /** Appends columns computed from expressions, named by the aliases. */
    public Table addFields(String[] exprs, String[] aliases) {
        String[] items = new String[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            items[i] = exprs[i] + " as " + aliases[i];
        }
        return besides(select(items));
    }

    /** Appends columns holding the same value on every row, brought to the field's type. */
    public Table addFields(Field[] added, Object[] values) {
        Field[] old = meta.getFields();
        Field[] fields = Arrays.copyOf(old, old.length + added.length);
        System.arraycopy(added, 0, fields, old.length, added.length);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values2 = Arrays.copyOf(row, fields.length);
            for (int i = 0; i < added.length; i++) {
                Object v = values == null || i >= values.length ? null : values[i];
                values2[old.length + i] = added[i].getDataType() == null ? v : added[i].getDataType().convertValue(v);
            }
            out.add(values2);
        }
        return new Table(new RowMeta(fields), out);
    }

    /** Drops every column with one of the names (names and aliases, ignoring case). */
    public Table removeFields(String[] names) {
        Set<String> drop = new HashSet<>();
        for (String name : names) {
            drop.add(name.toLowerCase(Locale.ROOT));
        }
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            Field f = meta.getField(i);
            if (!drop.contains(f.getName().toLowerCase(Locale.ROOT)) && !drop.contains(f.getAlias().toLowerCase(Locale.ROOT))) {
                keep.add(i);
            }
        }
        return project(keep);
    }

    private Table project(List<Integer> keep) {
        Field[] fields = new Field[keep.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = meta.getField(keep.get(i));
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row[keep.get(i)];
            }
            out.add(values);
        }
        return new Table(new RowMeta(fields), out);
    }

    /** Rows of the other tables appended, their values taken by position and brought to this table's types. */
    public Table union(List<Table> others) {
        List<Object[]> out = new ArrayList<>(rows);
        Field[] fields = meta.getFields();
        for (Table other : others) {
            if (other.meta.getFieldCount() != fields.length) {
                throw new AlgoException("union of " + meta + " and " + other.meta + ": the field counts differ");
            }
            for (Object[] row : other.rows) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    DataType type = fields[i].getDataType();
                    values[i] = type == null ? row[i] : type.convertValue(row[i]);
                }
                out.add(values);
            }
        }
        return new Table(meta, out);
    }

    /** Stable sort by items "field [asc|desc]"; nulls first. */
    public Table orderBy(String[] items) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String item : items) {
            String[] words = item.trim().split("\\s+");
            int index = meta.getFieldIndex(words[0]);
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> c = (a, b) -> compareNullsFirst(a[index], b[index]);
            comparator = comparator.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(comparator);
        return new Table(meta, out);
    }

    public static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return FormulaEngine.compareValues(a, b);
    }

    /** The first row of each distinct value of the fields (all fields when none are given). */
    public Table distinct(String[] fields) {
        int[] indexes = fields == null || fields.length == 0 ? allIndexes() : indexes(fields);
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : rows) {
            seen.putIfAbsent(key(row, indexes), row);
        }
        return new Table(meta, new ArrayList<>(seen.values()));
    }

    public Table limit(int start, int length) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(length, 0), rows.size());
        return new Table(meta, new ArrayList<>(rows.subList(from, to)));
    }

    /** Rows by the values of the fields, groups in order of first appearance. */
    public Map<List<Object>, List<Object[]>> groups(String[] fields) {
        int[] indexes = indexes(fields);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            groups.computeIfAbsent(key(row, indexes), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /**
     * One row per group: the group fields, then the aggregates in order. Without group fields there is one row
     * even when there are no rows (count 0, other aggregates null).
     */
    public Table aggregate(String[] groupFields, List<Agg> aggs) {
        String[] keys = groupFields == null ? new String[0] : groupFields;
        int[] keyIndexes = indexes(keys);
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            Field f = meta.getField(keyIndexes[i]);
            fields[i] = new Field(f.getAlias(), f.getDataType());
        }
        for (int j = 0; j < aggs.size(); j++) {
            Agg agg = aggs.get(j);
            fields[keys.length + j] = new Field(agg.alias, aggType(agg));
        }
        Map<List<Object>, List<Object[]>> groups = groups(keys);
        if (keys.length == 0 && groups.isEmpty()) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[fields.length];
            if (!group.isEmpty()) {
                for (int i = 0; i < keys.length; i++) {
                    values[i] = group.get(0)[keyIndexes[i]];
                }
            }
            for (int j = 0; j < aggs.size(); j++) {
                values[keys.length + j] = fields[keys.length + j].getDataType().convertValue(aggregate(aggs.get(j), group));
            }
            out.add(values);
        }
        return new Table(new RowMeta(fields), out);
    }

    private DataType aggType(Agg agg) {
        switch (agg.kind) {
            case COUNT:
            case COUNT_DISTINCT:
                return DataType.LongType;
            case AVG:
                return DataType.BigDecimalType;
            case SUM: {
                DataType t = meta.getField(agg.fields[0]).getDataType();
                return t == DataType.IntegerType || t == DataType.LongType ? DataType.LongType : DataType.BigDecimalType;
            }
            default:
                return meta.getField(agg.fields[0]).getDataType();
        }
    }

    private Object aggregate(Agg agg, List<Object[]> group) {
        if (agg.kind == AggKind.COUNT) {
            if (agg.fields == null || agg.fields.length == 0) {
                return (long) group.size();
            }
            int index = meta.getFieldIndex(agg.fields[0]);
            return group.stream().filter(r -> r[index] != null).count();
        }
        int[] indexes = indexes(agg.fields);
        if (agg.kind == AggKind.COUNT_DISTINCT) {
            Set<List<Object>> distinct = new HashSet<>();
            for (Object[] row : group) {
                distinct.add(key(row, indexes));
            }
            return (long) distinct.size();
        }
        int index = indexes[0];
        Object result = null;
        BigDecimal sum = null;
        int count = 0;
        for (Object[] row : group) {
            Object v = row[index];
            if (v == null) {
                continue;
            }
            count++;
            switch (agg.kind) {
                case MAX:
                    result = result == null || FormulaEngine.compareValues(v, result) > 0 ? v : result;
                    break;
                case MIN:
                    result = result == null || FormulaEngine.compareValues(v, result) < 0 ? v : result;
                    break;
                default:
                    BigDecimal d = FormulaEngine.toDecimal(v);
                    sum = sum == null ? d : sum.add(d);
            }
        }
        if (agg.kind == AggKind.SUM) {
            return sum;
        }
        if (agg.kind == AggKind.AVG) {
            return sum == null ? null : sum.divide(BigDecimal.valueOf(count), 10, java.math.RoundingMode.HALF_UP);
        }
        return result;
    }

    /**
     * Joins this (left) table with the right one on pairs of key fields (null keys never match). The result has the
     * selected left items then the selected right items ("field [as] alias"); all fields of a side when its select is null.
     */
    public Table join(Table right, JoinKind kind, List<String> leftKeys, List<String> rightKeys, String[] leftSelect,
            String[] rightSelect) {
        List<Object[][]> pairs = joinPairs(right, kind, leftKeys, rightKeys);
        Table l = new Table(meta, new ArrayList<>());
        Table rt = new Table(right.meta, new ArrayList<>());
        for (Object[][] pair : pairs) {
            l.rows.add(pair[0] != null ? pair[0] : new Object[meta.getFieldCount()]);
            rt.rows.add(pair[1] != null ? pair[1] : new Object[right.meta.getFieldCount()]);
        }
        Table ls = leftSelect == null ? l : l.select(leftSelect);
        Table rs = rightSelect == null ? rt : rt.select(rightSelect);
        return ls.besides(rs);
    }

    /** The joined pairs {left row, right row}, null on the side an outer join found no partner for. */
    public List<Object[][]> joinPairs(Table right, JoinKind kind, List<String> leftKeys, List<String> rightKeys) {
        int[] li = indexes(leftKeys.toArray(new String[0]));
        int[] ri = right.indexes(rightKeys.toArray(new String[0]));
        Map<List<Object>, List<Object[]>> rightByKey = new LinkedHashMap<>();
        for (Object[] row : right.rows) {
            List<Object> key = key(row, ri);
            if (!key.contains(null)) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        Set<Object[]> matchedRight = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] row : rows) {
            List<Object> key = key(row, li);
            List<Object[]> matches = key.contains(null) ? null : rightByKey.get(key);
            if (matches != null) {
                for (Object[] r : matches) {
                    pairs.add(new Object[][] {row, r});
                    matchedRight.add(r);
                }
            } else if (kind == JoinKind.LEFT || kind == JoinKind.FULL) {
                pairs.add(new Object[][] {row, null});
            }
        }
        if (kind == JoinKind.FULL) {
            for (Object[] r : right.rows) {
                if (!matchedRight.contains(r)) {
                    pairs.add(new Object[][] {null, r});
                }
            }
        }
        return pairs;
    }

    /** The columns of this table followed by those of the other, row by row. */
    public Table besides(Table other) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + other.meta.getFieldCount());
        System.arraycopy(other.meta.getFields(), 0, fields, meta.getFieldCount(), other.meta.getFieldCount());
        List<Object[]> out = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] values = Arrays.copyOf(rows.get(i), fields.length);
            System.arraycopy(other.rows.get(i), 0, values, meta.getFieldCount(), other.meta.getFieldCount());
            out.add(values);
        }
        return new Table(new RowMeta(fields), out);
    }

    // ------------------------------------------------------------------ keys

    public int[] indexes(String[] fields) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = meta.getFieldIndex(fields[i].trim());
        }
        return indexes;
    }

    private int[] allIndexes() {
        int[] indexes = new int[meta.getFieldCount()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    /** The values at the indexes as a key: numbers by value, so 1, 1L and 1.00 are the same key. */
    public static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            key.add(keyValue(row[index]));
        }
        return key;
    }

    private static Object keyValue(Object v) {
        v = FormulaEngine.scalar(v);
        if (v instanceof Number) {
            BigDecimal d = FormulaEngine.toDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v;
    }
}
