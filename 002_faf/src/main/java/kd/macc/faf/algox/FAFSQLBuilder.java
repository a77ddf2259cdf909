/*
 * Builds insert, update, select, left-join select and delete SQL for one table from fluent calls,
 * plus the RowMeta and parameter array used to bind it. kvMap holds column-value pairs for insert
 * and set, and whereMap holds column-condition fragments. Both maps keep insertion order, so the
 * generated text follows call order. Typed placeholder methods append to dataTypes in call order,
 * while getRowMeta takes names from kvMap first and whereMap second, so all value calls must come
 * before where calls for names and types to line up. params is a separate value list returned by
 * getParams.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FAFSQLBuilder {

    protected final String tableNumber;

    /**
     * Maps each column to its value text; "?" marks a bound parameter, and any other string is
     * written into the SQL as given.
     */
    private final LinkedHashMap<String, String> kvMap;

    /**
     * Maps each column to its condition suffix, such as " = ? " or " in (1,2) ", which is written
     * directly after the key. Putting an existing key replaces its fragment but keeps its first
     * position.
     */
    private final LinkedHashMap<String, String> whereMap;

    /**
     * Holds one type per placeholder, in the order the placeholder methods were called.
     */
    private final List<DataType> dataTypes;

    private final List<Object> params;

    /**
     * Maps each joined table to its ON fragments, kept in first-join order.
     */
    private LinkedHashMap<String, List<String>> leftJoinOnMap;

    public FAFSQLBuilder(String tableNumber) {
        this.tableNumber = tableNumber;
        kvMap = new LinkedHashMap<>(10);
        whereMap = new LinkedHashMap<>(10);
        dataTypes = new ArrayList<>(10);
        params = new ArrayList<>(10);
        this.leftJoinOnMap = new LinkedHashMap<>(10);
    }

    public Object[] getParams() {
        return params.toArray();
    }

    /**
     * Appends every element; addParams does the same, and the varargs form appends each argument.
     */
    public FAFSQLBuilder params(Collection<?> objects) {
        this.params.addAll(objects);
        return this;
    }

    public FAFSQLBuilder params(Object... objects) {
        this.params.addAll(Arrays.asList(objects));
        return this;
    }

    public FAFSQLBuilder addParams(Collection<?> objects) {
        params.addAll(objects);
        return this;
    }

    /**
     * Adds no types, so any types getRowMeta needs for these columns must come from type().
     */
    public FAFSQLBuilder insert(String... ks) {
        for (String k : ks) {
            this.kvMap.put(k, "?");
        }
        return this;
    }

    public FAFSQLBuilder insert(String k, DataType dataType) {
        this.kvMap.put(k, "?");
        this.dataTypes.add(dataType);
        return this;
    }

    /**
     * Writes the value into the SQL unquoted, so it can be an expression or a literal.
     */
    public FAFSQLBuilder insert(String k, String v) {
        this.kvMap.put(k, v);
        return this;
    }

    /**
     * Wraps the value in single quotes, so "abc" becomes 'abc'.
     */
    public FAFSQLBuilder insertV(String k, String v) {
        this.kvMap.put(k, "'" + v + "'");
        return this;
    }

    /**
     * set writes to the same map as insert; which statement results depends only on the to...SQL
     * method called.
     */
    public FAFSQLBuilder set(String... ks) {
        for (String k : ks) {
            this.kvMap.put(k, "?");
        }
        return this;
    }

    public FAFSQLBuilder set(String k, DataType dataType) {
        this.kvMap.put(k, "?");
        this.dataTypes.add(dataType);
        return this;
    }

    public FAFSQLBuilder set(String k, String v) {
        this.kvMap.put(k, v);
        return this;
    }

    /**
     * Does nothing; it only keeps the call chain readable.
     */
    public FAFSQLBuilder where() {
        return this;
    }

    public FAFSQLBuilder where(String k) {
        this.whereMap.put(k, " = ? ");
        return this;
    }

    public FAFSQLBuilder whereNotEq(String k) {
        this.whereMap.put(k, " != ? ");
        return this;
    }


    public FAFSQLBuilder where(String k, DataType dataType) {
        this.whereMap.put(k, " = ? ");
        this.dataTypes.add(dataType);
        return this;
    }

    /**
     * The value text follows " = " unquoted.
     */
    public FAFSQLBuilder where(String k, String v) {
        this.whereMap.put(k, " = " + v);
        return this;
    }

    public FAFSQLBuilder eq(String k, String v) {
        this.whereMap.put(k, " = " + v);
        return this;
    }

    public FAFSQLBuilder notEq(String k, String v) {
        this.whereMap.put(k, " != " + v);
        return this;
    }

    public FAFSQLBuilder eq(String k, DataType dateType) {
        this.whereMap.put(k, " = ? ");
        this.dataTypes.add(dateType);
        return this;
    }

    public FAFSQLBuilder notEq(String k, DataType dateType) {
        this.whereMap.put(k, " != ? ");
        this.dataTypes.add(dateType);
        return this;
    }

    /**
     * Builds one placeholder per value, so an inSize of 3 gives " in (?,?,?) ". It adds no types,
     * and getRowMeta lists the column once for each "?".
     */
    public FAFSQLBuilder wherein(String k, int inSize) {
        String[] strs = new String[inSize];
        Arrays.fill(strs, "?");
        this.whereMap.put(k, " in (" + String.join(",", strs) + ") ");
        return this;
    }

    public FAFSQLBuilder in(String k, int inSize) {
        String[] strs = new String[inSize];
        Arrays.fill(strs, "?");
        this.whereMap.put(k, " in (" + String.join(",", strs) + ") ");
        return this;
    }

    /**
     * The key is repeated inside the fragment, so "fdate" gives "fdate >= ? and fdate < ? "; two
     * types are added, one per placeholder.
     */
    public FAFSQLBuilder betweenAnd(String k, DataType dateType) {
        this.whereMap.put(k, " >= ? and " + k + " < ? ");
        this.dataTypes.add(dateType);
        this.dataTypes.add(dateType);
        return this;
    }

    public FAFSQLBuilder largeEquals(String k, DataType dateType) {
        this.whereMap.put(k, " >= ?");
        this.dataTypes.add(dateType);
        return this;
    }

    public FAFSQLBuilder lessThan(String k, DataType dateType) {
        this.whereMap.put(k, " < ? ");
        this.dataTypes.add(dateType);
        return this;
    }

    /**
     * Appends a type with no column, for placeholders added by the untyped methods.
     */
    public FAFSQLBuilder type(DataType dataType) {
        this.dataTypes.add(dataType);
        return this;
    }

    /**
     * Writes each value's string form inline, so values 1 and 2 give " in (1,2) "; no placeholders
     * or types are involved.
     */
    public FAFSQLBuilder wherein(String k, Object... vs) {
        String collect = Arrays.stream(vs).map(o1 -> o1 + "").collect(Collectors.joining(","));
        this.whereMap.put(k, " in (" + collect + ") ");
        return this;
    }

    public FAFSQLBuilder in(String k, Object... vs) {
        String collect = Arrays.stream(vs).map(o1 -> o1 + "").collect(Collectors.joining(","));
        this.whereMap.put(k, " in (" + collect + ") ");
        return this;
    }

    /**
     * Same inlining as wherein, but with not in.
     */
    public FAFSQLBuilder notIn(String k, Object... vs) {
        String collect = Arrays.stream(vs).map(o1 -> o1 + "").collect(Collectors.joining(","));
        this.whereMap.put(k, " not in (" + collect + ") ");
        return this;
    }

    /**
     * Several conditions for one table accumulate and are joined by single spaces, so correlate
     * supplies any keyword placed before a condition, such as "and ".
     */
    public FAFSQLBuilder leftJoin(String tableNumber, String leftField, String rightField, String correlate) {
        List<String> onParamList = this.leftJoinOnMap.get(tableNumber);
        if (onParamList == null) {
            onParamList = new ArrayList<>(10);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(correlate).append(leftField).append(" = ").append(rightField);
        onParamList.add(sb.toString());
        this.leftJoinOnMap.put(tableNumber, onParamList);
        return this;
    }

    /**
     * Produces text like "insert into t(a,b) values(?,?)", with columns and values in kvMap order.
     */
    public String toInsertSQL() {
        StringBuilder builder = new StringBuilder("insert into ");
        builder.append(this.tableNumber);
        builder.append('(');
        String collect = String.join(",", this.kvMap.keySet());
        builder.append(collect);
        builder.append(')');
        builder.append(" values(");
        String endStr = String.join(",", this.kvMap.values());
        builder.append(endStr);
        builder.append(')');
        return builder.toString();
    }

    /**
     * Produces text like "update t set a = ?,b = 'x' where c = ?  and d in (1,2) "; where
     * conditions are joined with " and ".
     */
    public String toUpdateSQL() {
        StringBuilder builder = new StringBuilder("update ");
        builder.append(this.tableNumber);
        builder.append(" set ");
        String setSQL = this.kvMap.entrySet().stream()
                .map(entry -> entry.getKey() + " = " + entry.getValue())
                .collect(Collectors.joining(","));
        builder.append(setSQL);
        builder.append(" where ");
        String whereSQL = this.whereMap.entrySet().stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    public String toSelectSQL(String selectFields) {
        StringBuilder builder = new StringBuilder("select ");
        builder.append(selectFields);
        builder.append(" from ");
        builder.append(this.tableNumber);
        builder.append(" where ");
        String whereSQL = this.whereMap.entrySet().stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    /**
     * Each field is looked up by name in the entity metadata; its alias follows the prefix, and
     * the field name becomes the output label. distinct is written once, before the first field,
     * and left joins follow in first-join order.
     */
    public String toLeftJoinSelectSQL(String prefix, String entityNumber, String... selectFields) {
        StringBuilder builder = new StringBuilder("select ");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        int i = 0;
        for (String selectField : selectFields) {
            if (i == 0) {
                builder.append(" distinct ");
            }
            builder.append(prefix).append('.').append(entityType.getProperty(selectField).getAlias()).append(" as ").append(selectField);
            // The post-increment both advances the counter and leaves out the comma after the last
            // field.
            if (i++ < selectFields.length - 1) {
                builder.append(',');
            }
        }
        builder.append(" from ");
        builder.append(this.tableNumber);
        for (Map.Entry<String, List<String>> leftJoin : leftJoinOnMap.entrySet()) {
            builder.append(" left join ").append(leftJoin.getKey()).append(" on ").append(String.join(" ", leftJoin.getValue()));
        }
        builder.append(" where ");
        String whereSQL = this.whereMap.entrySet().stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    public String toDeleteSQL() {
        StringBuilder builder = new StringBuilder("delete from ");
        builder.append(this.tableNumber);
        builder.append(" where ");
        String whereSQL = this.whereMap.entrySet().stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    /**
     * Adds each kvMap column containing "?" once, then each whereMap column once per "?" in its
     * fragment, so betweenAnd contributes its column twice. Example: set("a", t1) then where("b",
     * t2) gives names [a, b] and types [t1, t2].
     */
    public RowMeta getRowMeta() {
        ArrayList<String> arrayList = new ArrayList<>(kvMap.size() + whereMap.size());
        for (Map.Entry<String, String> entry : this.kvMap.entrySet()) {
            if (entry.getValue().contains("?")) {
                arrayList.add(entry.getKey());
            }
        }
        for (Map.Entry<String, String> entry : this.whereMap.entrySet()) {
            for (char c : entry.getValue().toCharArray()) {
                if (c == '?') {
                    arrayList.add(entry.getKey());
                }
            }
        }
        return new RowMeta(arrayList.toArray(new String[]{}), dataTypes.toArray(new DataType[]{}));
    }
}
