// Stand-in for the Kingdee Cosmic platform's ORM: counts and ids over the in-memory store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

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
     * the stored rows hold on its path, else by the field's declared type; ids and references are longs.
     */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> rows = MemoryStore.get().query(entityName, null);
        List<Field> fields = new ArrayList<>();
        for (String item : selectFields == null ? new String[] {"*"} : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+(?:(?i:as)\\s+)?");
            String path = words[0].trim();
            if (path.isEmpty()) {
                continue;
            }
            if ("*".equals(path)) {
                fields.add(new Field("id", columnType(type, rows, "id")));
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!p.isCollection() && !"id".equals(p.getName())) {
                        fields.add(new Field(p.getName(), columnType(type, rows, p.getName())));
                    }
                }
                continue;
            }
            fields.add(new Field(words.length > 1 ? words[1].trim() : path, columnType(type, rows, path)));
        }
        return new RowMeta(fields.toArray(new Field[0]));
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
