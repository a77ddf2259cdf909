/*
 * Assembles insert, update or delete SQL for one table from chained calls. Column assignments go
 * into kvMap and conditions into whereMap, both kept in insertion order. Each value is either
 * inlined as a literal or left as a '?' placeholder; each placeholder call appends its DataType to
 * dataTypes, and in() also appends its bound values to params. getRowMeta pairs placeholder column
 * names with those data types by position, so placeholder columns added through insert or set must
 * come before placeholder conditions. toSQL picks the statement by the constructor's type, and
 * getRouteKey resolves the database route from entity metadata when none was set.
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
import kd.bos.exception.KDBizException;

public class XSQLBuilder {
    protected final String tableNumber;
    private final LinkedHashMap<String, String> kvMap;
    private final LinkedHashMap<String, String> whereMap;
    private final List<DataType> dataTypes;
    private final XSQLBuilderType type;
    private final List<Object> params;
    private String routeKey;

    public XSQLBuilder(String tableNumber, XSQLBuilderType type) {
        this.tableNumber = tableNumber;
        this.type = type;

        this.kvMap = new LinkedHashMap<>(10);
        this.whereMap = new LinkedHashMap<>(10);
        this.params = new ArrayList<>(10);
        this.dataTypes = new ArrayList<>(10);
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public XSQLBuilder param(Object object) {
        params.add(object);
        return this;
    }

    public XSQLBuilder params(Collection<?> objects) {
        params.addAll(objects);
        return this;
    }

    public XSQLBuilder params(Object... objects) {
        params.addAll(Arrays.asList(objects));
        return this;
    }

    /**
     * insert a column
     *
     * @param k        column name
     * @param dataType column type
     * @return return self
     */
    public XSQLBuilder insert(String k, DataType dataType) {
        // Unlike the literal overloads, this one overwrites an existing key, and every call
        // records a data type, so each placeholder column should be added only once to keep names
        // and types aligned.
        kvMap.put(k, "?");
        dataTypes.add(dataType);
        return this;
    }

    public XSQLBuilder insert(String k, String v) {
        // The first literal value for a column wins, and later literal inserts of the same column
        // are ignored.
        if (kvMap.containsKey(k)) {
            return this;
        }
        // A value containing a single quote is rejected rather than escaped, so the literal can be
        // wrapped in quotes as it is.
        if (v.contains("'"))
            throw new KDBizException("sql not support insert ' .");
        kvMap.put(k, "'" + v + "'");
        return this;
    }

    public XSQLBuilder insert(String k, Long v) {
        if (kvMap.containsKey(k)) {
            return this;
        }
        // The number is inlined as decimal text; a null Long becomes the text null through
        // String.valueOf.
        kvMap.put(k, String.valueOf(v));
        return this;
    }

    /**
     * The set overloads always overwrite an earlier value for the same column, while the literal
     * insert overloads keep the first.
     */
    public XSQLBuilder set(String k, DataType dataType) {
        kvMap.put(k, "?");
        dataTypes.add(dataType);
        return this;
    }

    public XSQLBuilder set(String k, Long v) {
        kvMap.put(k, String.valueOf(v));
        return this;
    }

    public XSQLBuilder set(String k, String v) {
        // quotes are doubled so the value stays a single SQL literal
        kvMap.put(k, "'" + String.valueOf(v).replace("'", "''") + "'");
        return this;
    }


    /**
     * Adds nothing and returns this, so a chain can read set(...).where().eq(...).
     */
    public XSQLBuilder where() {
        return this;
    }

    /**
     * 等于常量，不受类型参数影响
     */
    public XSQLBuilder eq(String k, String v) {
        // v is appended verbatim with no quoting or escaping, so a string constant must arrive
        // already quoted, e.g. eq("fstatus", "'A'") yields fstatus = 'A'.
        whereMap.put(k, " = " + v);
        return this;
    }

    public XSQLBuilder eq(String k, DataType dateType) {
        // No value is bound here; the caller supplies it through param or params in the matching
        // position.
        whereMap.put(k, " = ? ");
        dataTypes.add(dateType);
        return this;
    }

    public XSQLBuilder in(String k, DataType dataType, Collection<?> objects) {
        // Adds one placeholder, one data type and one bound value per element, e.g. three ids give
        // k in (?,?,?). The values enter params at call time, so they sit between any values the
        // caller added before and after.
        List<String> list = new ArrayList<>(objects.size());
        for (Object object : objects) {
            list.add("?");
            dataTypes.add(dataType);
            params.add(object);
        }
        whereMap.put(k, " in (" + String.join(",", list) + ") ");
        return this;
    }

    public XSQLBuilder betweenAnd(String k, DataType dateType) {
        // Produces a half-open range k >= ? and k < ?. Two data types are recorded, and the lower
        // bound is bound first, then the exclusive upper bound.
        whereMap.put(k, " >= ? and " + k + " < ? ");
        dataTypes.add(dateType);
        dataTypes.add(dateType);
        return this;
    }

    /**
     * example insert into table(column1,column2) values('value1','value2')
     */
    public String toInsertSQL() {
        StringBuilder builder = new StringBuilder("insert into ");
        builder.append(tableNumber);
        builder.append('(');
        // Column names and values come from the same LinkedHashMap, so they line up in insertion
        // order.
        String collect = String.join(",", kvMap.keySet());
        builder.append(collect);
        builder.append(')');
        builder.append(" values(");
        String endStr = String.join(",", kvMap.values());
        builder.append(endStr);
        builder.append(')');
        return builder.toString();
    }

    /**
     * example update table set column1 = value1,column2 = value2 where column3 >= value3 and column3 < value4
     */
    public String toUpdateSQL() {
        StringBuilder builder = new StringBuilder("update ");
        builder.append(tableNumber);
        builder.append(" set ");
        String setSQL = kvMap.entrySet()
                .stream()
                .map(entry -> entry.getKey() + " = " + entry.getValue())
                .collect(Collectors.joining(","));
        builder.append(setSQL);
        builder.append(" where ");
        // Conditions are joined with and, and each stored value already carries its operator, e.g.
        // key fdate with value " >= ? and fdate < ? " reads fdate >= ? and fdate < ?.
        String whereSQL = whereMap.entrySet()
                .stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    /**
     * example delete from table where column3 >= value3 and column3 < value4
     */
    public String toDeleteSQL() {
        StringBuilder builder = new StringBuilder("delete from ");
        builder.append(this.tableNumber);
        builder.append(" where ");
        String whereSQL = whereMap.entrySet()
                .stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    public String toSQL() {
        switch (type) {
            case DELETE:
                return toDeleteSQL();
            case INSERT:
                return toInsertSQL();
            case UPDATE:
                return toUpdateSQL();
        }
        // SELECT has no branch, so it yields an empty string.
        return "";
    }

    public String getRouteKey() {
        if (routeKey == null) {
            // Drops the first two characters of the table number to get the entity number, then
            // stores the route key so later calls skip the metadata lookup.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(tableNumber.substring(2));
            this.setRouteKey(dataEntityType.getDBRouteKey());
        }
        return this.routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public RowMeta getRowMeta() {
        // One name is emitted per placeholder. A kv entry holding '?' adds its column once, while
        // a where entry adds its column once per '?' in its value, so a betweenAnd column appears
        // twice and an in over three values appears three times. The names are then paired by
        // position with dataTypes.
        ArrayList<String> arrayList = new ArrayList<>(kvMap.size() + whereMap.size());
        for (Map.Entry<String, String> entry : kvMap.entrySet()) {
            if (entry.getValue().contains("?")) {
                arrayList.add(entry.getKey());
            }
        }
        for (Map.Entry<String, String> entry : whereMap.entrySet()) {
            for (char c : entry.getValue().toCharArray()) {
                if (c == '?') {
                    arrayList.add(entry.getKey());
                }
            }
        }
        return new RowMeta(arrayList.toArray(new String[0]), dataTypes.toArray(new DataType[0]));
    }

}
