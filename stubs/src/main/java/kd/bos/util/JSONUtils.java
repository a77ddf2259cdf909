// Stand-in for the Kingdee Cosmic platform's JSONUtils: JSON to and from objects through fastjson.
package kd.bos.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteNonStringKeyAsString);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return cast(json, type, true);
    }

    /**
     * @param ignoreUnknownProperties false: a JSON object with a key the bean type has no property for is refused
     */
    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknownProperties) throws IOException {
        try {
            if (!ignoreUnknownProperties && isBean(type)) {
                Object parsed = JSON.parse(json);
                if (parsed instanceof JSONObject) {
                    Set<String> known = propertyNames(type);
                    for (String key : ((JSONObject) parsed).keySet()) {
                        if (!known.contains(key)) {
                            throw new IOException("unknown property '" + key + "' for " + type.getName());
                        }
                    }
                }
            }
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static boolean isBean(Class<?> type) {
        return !(type.isPrimitive() || type.isArray() || type.isEnum() || Map.class.isAssignableFrom(type)
                || Collection.class.isAssignableFrom(type) || type.getName().startsWith("java."));
    }

    private static Set<String> propertyNames(Class<?> type) {
        Set<String> names = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    names.add(field.getName());
                }
            }
        }
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1) {
                names.add(Character.toLowerCase(name.charAt(3)) + name.substring(4));
            }
        }
        return names;
    }
}
