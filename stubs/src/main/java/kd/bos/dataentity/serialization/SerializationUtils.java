// Stand-in for the Kingdee Cosmic platform's SerializationUtils: JSON through fastjson; base64 through Java
// serialization, data entities written as their entity name and values and read back into the entity's type.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Keys match fields by their exact names (a "tasktype" key does not fill the field taskType). */
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type, Feature.DisableFieldSmartMatch);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<? super T> type) {
        return (List<T>) JSON.parseArray(json, type);
    }

    /** The value (and every data entity in it, with its entries and references) as one base64 text. */
    public static String serializeToBase64(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new NestedEntityOutputStream(bytes)) {
            out.writeObject(toPlain(value));
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("serialize to base64 failed: " + e.getMessage(), e);
        }
    }

    /** The value written by serializeToBase64; data entities come back in the current type of their entity. */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String base64) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64.trim())))) {
            return (T) fromPlain(in.readObject(), null);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deserialize from base64 failed: " + e.getMessage(), e);
        }
    }

    /** Writes data entities met inside other serializable objects (e.g. a report's filter values) as NestedEntity. */
    private static final class NestedEntityOutputStream extends ObjectOutputStream {

        private NestedEntityOutputStream(ByteArrayOutputStream bytes) throws IOException {
            super(bytes);
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) {
            return obj instanceof DynamicObject || obj instanceof DynamicObjectCollection ? new NestedEntity(toPlain(obj)) : obj;
        }
    }

    /** A data entity (or rows) inside another serializable object; read back as the entity (or rows) again. */
    private static final class NestedEntity implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Object plain;

        private NestedEntity(Object plain) {
            this.plain = plain;
        }

        private Object readResolve() {
            if (plain instanceof EntryData) {
                List<Object> rows = ((EntryData) plain).rows;
                DynamicObjectType type = rows.isEmpty() ? null
                        : EntityMetadataCache.getDataEntityType(((EntityData) rows.get(0)).typeName);
                DynamicObjectCollection collection = type == null ? new DynamicObjectCollection()
                        : new DynamicObjectCollection(type, null);
                for (Object row : rows) {
                    collection.add((DynamicObject) fromPlain(row, type));
                }
                return collection;
            }
            return fromPlain(plain, null);
        }
    }

    /** A data entity as written: its type name and its values. */
    private static final class EntityData implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String typeName;
        private final boolean fromDatabase;
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        private EntityData(String typeName, boolean fromDatabase) {
            this.typeName = typeName;
            this.fromDatabase = fromDatabase;
        }
    }

    /** The rows of an entry as written. */
    private static final class EntryData implements Serializable {
        private static final long serialVersionUID = 1L;
        private final ArrayList<Object> rows = new ArrayList<>();
    }

    /** An array as written, with its element class. */
    private static final class ArrayData implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Class<?> componentType;
        private final Object[] items;

        private ArrayData(Class<?> componentType, Object[] items) {
            this.componentType = componentType;
            this.items = items;
        }
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject entity = (DynamicObject) value;
            EntityData data = new EntityData(entity.getDataEntityType().getName(),
                    entity.getDataEntityState().getFromDatabase());
            for (Map.Entry<String, Object> e : entity.getValues().entrySet()) {
                data.values.put(e.getKey(), toPlain(e.getValue()));
            }
            return data;
        }
        if (value instanceof DynamicObjectCollection) {
            EntryData data = new EntryData();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                data.rows.add(toPlain(row));
            }
            return data;
        }
        if (value instanceof LocaleString) {
            return value;
        }
        if (value instanceof Map) {
            LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), toPlain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Set) {
            LinkedHashSet<Object> set = new LinkedHashSet<>();
            for (Object item : (Set<?>) value) {
                set.add(toPlain(item));
            }
            return set;
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            Object[] plain = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                plain[i] = toPlain(items[i]);
            }
            return new ArrayData(value.getClass().getComponentType(), plain);
        }
        return value;
    }

    /** Rebuilds a value; an entity is made in the given type, or else in the type registered for its name. */
    private static Object fromPlain(Object value, DynamicObjectType type) {
        if (value instanceof EntityData) {
            EntityData data = (EntityData) value;
            DynamicObjectType entityType = type != null ? type : EntityMetadataCache.getDataEntityType(data.typeName);
            DynamicObject entity = new DynamicObject(entityType);
            for (Map.Entry<String, Object> e : data.values.entrySet()) {
                if (e.getValue() instanceof EntryData) {
                    DynamicObjectCollection rows = entity.getDynamicObjectCollection(e.getKey());
                    for (Object row : ((EntryData) e.getValue()).rows) {
                        rows.add((DynamicObject) fromPlain(row, rows.getDynamicObjectType()));
                    }
                } else {
                    entity.set(e.getKey(), fromPlain(e.getValue(), null));
                }
            }
            entity.getDataEntityState().setFromDatabase(data.fromDatabase);
            return entity;
        }
        if (value instanceof ArrayData) {
            ArrayData data = (ArrayData) value;
            Object array = Array.newInstance(data.componentType, data.items.length);
            for (int i = 0; i < data.items.length; i++) {
                Array.set(array, i, fromPlain(data.items[i], null));
            }
            return array;
        }
        if (value instanceof LocaleString) {
            return value;
        }
        if (value instanceof Map) {
            LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), fromPlain(e.getValue(), null));
            }
            return map;
        }
        if (value instanceof Set) {
            LinkedHashSet<Object> set = new LinkedHashSet<>();
            for (Object item : (Set<?>) value) {
                set.add(fromPlain(item, null));
            }
            return set;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(fromPlain(item, null));
            }
            return list;
        }
        return value;
    }
}
