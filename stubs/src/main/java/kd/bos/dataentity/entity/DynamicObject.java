// Stand-in for the Kingdee Cosmic platform's DynamicObject: a map-backed data entity of a growing type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.MemoryStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The type of this entity (as getDataEntityType). */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || values.containsKey(name);
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            // a path through a reference ("dimension.number"); a reference held as an id is found through the store
            Object ref = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (ref != null && !(ref instanceof DynamicObject) && !(ref instanceof DynamicObjectCollection)) {
                if ("id".equals(rest)) {
                    return ref;
                }
                ref = MemoryStore.get().findById(ref);
            }
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : null;
        }
        if (!values.containsKey(name) && name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref != null) {
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
            if (longKeyedReference(type.getProperties().get(name.substring(0, name.length() - 3)))) {
                return 0L; // the id of an empty reference to a long-keyed entity
            }
        }
        Object v = values.get(name);
        IDataEntityProperty declared = type.getProperties().get(name);
        if (v == null && declared != null && declared.isCollection()) {
            return getDynamicObjectCollection(name);
        }
        if (v instanceof String && declared instanceof MuliLangTextProp) {
            return getLocaleString(name);
        }
        if (v == null && type.getPrimaryKeyName().equals(name)) {
            return 0L; // new data: its primary key is 0 until it is saved
        }
        if (v == null && !values.containsKey(name) && declared instanceof IntegerProp) {
            return ((IntegerProp) declared).getDefValue();
        }
        return v;
    }

    private static boolean longKeyedReference(IDataEntityProperty p) {
        if (!(p instanceof BasedataProp)) {
            return false;
        }
        IDataEntityType referred = ((BasedataProp) p).getComplexType();
        IDataEntityProperty pk = referred == null ? null : referred.getProperties().get("id");
        return pk == null || pk.getPropertyType() != String.class;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            col.setParent(this);
            type.registerCollection(name, col.getDynamicObjectType());
        } else {
            value = typed(type.getProperties().get(name), value);
            type.registerSimple(name, value);
        }
        values.put(name, value);
    }

    /** A number set into a declared text, integer, long or decimal field is held as that field's type. */
    private static Object typed(IDataEntityProperty declared, Object value) {
        if (!(declared instanceof FieldProp) || !(value instanceof Number)) {
            return value;
        }
        Class<?> fieldType = declared.getPropertyType();
        if (fieldType == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (fieldType == Integer.class) {
            return ((Number) value).intValue();
        }
        if (fieldType == Long.class) {
            return ((Number) value).longValue();
        }
        return fieldType == BigDecimal.class && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    @Override
    public Object getPkValue() {
        return get(type.getPrimaryKeyName());
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v.toString().trim())) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public LocaleString getLocaleString(String name) {
        Object v = values.get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString ls = new OrmLocaleValue(v == null ? null : v.toString());
        values.put(name, ls);
        return ls;
    }

    /** A reference may hold the referenced row or only its id; an id is resolved through the store. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return MemoryStore.get().findById(v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            DynamicObjectCollection col = type.getProperties().get(name) instanceof MulBasedataProp
                    ? new MulBasedataDynamicObjectCollection(type.entryType(name), this)
                    : new DynamicObjectCollection(type.entryType(name), this);
            values.put(name, col);
            return col;
        }
        return (DynamicObjectCollection) v;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /** Deep copy: collections are copied row by row, references are shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection col = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), c)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    col.add(row.copy());
                }
                v = col;
            }
            c.values.put(e.getKey(), v);
        }
        c.state.setFromDatabase(state.getFromDatabase());
        return c;
    }

    /** Two loads of one stored row are the same data row: same entity, same primary key; new data (pk 0) is only itself. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || MemoryStore.isNew(getPkValue())) {
            return false;
        }
        DynamicObject row = (DynamicObject) other;
        return Objects.equals(type.getName(), row.type.getName()) && !MemoryStore.isNew(row.getPkValue())
                && MemoryStore.key(getPkValue()).equals(MemoryStore.key(row.getPkValue()));
    }

    @Override
    public int hashCode() {
        Object pk = getPkValue();
        return MemoryStore.isNew(pk) ? System.identityHashCode(this) : Objects.hash(type.getName(), MemoryStore.key(pk));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
