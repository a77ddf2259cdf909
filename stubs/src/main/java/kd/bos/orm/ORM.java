// Stand-in for the Kingdee Cosmic platform's ORM: counts and ids over the in-memory store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return MemoryStore.get().query(entityName, filters).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** As QueryServiceHelper.queryDataSet: the selected columns of the matching rows. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    /** One row per entity: rows repeated by going through an entry are given once. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top,
            WithEntityEntryDistinctable distinctable) {
        List<Object[]> rows = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        RowMeta rowMeta;
        try (DataSet all = queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1)) {
            rowMeta = all.getRowMeta();
            for (Row row : all) {
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                if (seen.add(Arrays.asList(values)) && (top < 0 || rows.size() < top)) {
                    rows.add(values);
                }
            }
        }
        return new MemoryDataSet(rowMeta, rows);
    }

    public long genLongId(String entityName) {
        return DB.genGlobalLongId();
    }

    /**
     * Columns for a select list ("a.b as c" or "a.b c" is named c; "*" is the entity's own fields), each typed by the values
     * the stored rows hold on its path, else by the field's declared type; ids and references are longs; a constant is
     * typed by its value.
     */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> rows = MemoryStore.get().query(entityName, null);
        List<Field> fields = new ArrayList<>();
        for (String[] item : selectItems(selectFields)) {
            String path = item[0];
            if ("*".equals(path)) {
                fields.add(new Field("id", columnType(type, rows, "id")));
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!p.isCollection() && !"id".equals(p.getName())) {
                        fields.add(new Field(p.getName(), columnType(type, rows, p.getName())));
                    }
                }
                continue;
            }
            Object constant = constant(path);
            fields.add(new Field(item[1], constant != null ? DataType.ofJavaType(constant.getClass()) : columnType(type, rows, path)));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private static final Pattern SELECT_ITEM = Pattern.compile("('[^']*'|[^\\s']+)(?:\\s+(?:(?i:as)\\s+)?(\\S+))?");

    /**
     * The items of a select list (null is "*"), each {path, column name}: "a.b as c" or "a.b c" is named c, else by its
     * path; a path is "*" or a dotted field path, or a constant ("' ' as c", "0 as c").
     */
    public static List<String[]> selectItems(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields == null ? new String[] {"*"} : selectFields.split(",")) {
            Matcher m = SELECT_ITEM.matcher(item.trim());
            if (m.matches()) {
                items.add(new String[] {m.group(1), m.group(2) != null ? m.group(2) : m.group(1)});
            }
        }
        return items;
    }

    /** The value of a constant select item: a quoted text or a whole number (an int); null for a field path. */
    public static Object constant(String path) {
        if (path.startsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        return path.matches("-?\\d+") ? Integer.valueOf(path) : null;
    }

    private static DataType columnType(DynamicObjectType type, List<DynamicObject> rows, String path) {
        for (DynamicObject row : rows) {
            for (Object v : QFilter.resolve(row, path)) {
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                if (v != null) {
                    return DataType.ofJavaType(v.getClass());
                }
            }
        }
        if ("id".equals(path) || path.endsWith(".id")) {
            return DataType.LongType;
        }
        IDataEntityProperty p = path.contains(".") ? null : type.getProperty(path);
        if (p == null) {
            return DataType.AnyType;
        }
        return DynamicObject.class.equals(p.getPropertyType()) ? DataType.LongType : DataType.ofJavaType(p.getPropertyType());
    }
}
