// Stand-in for the Kingdee Cosmic platform's portal SerializationUtils: JSON through fastjson.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
