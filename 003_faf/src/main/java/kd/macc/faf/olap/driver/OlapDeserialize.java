/*
 * Turns JSON strings received from an OLAP service into typed beans. Any parse failure is wrapped
 * in a KDBizException whose message carries the cause's message and the offending JSON. Single
 * strings go through JSONUtils.cast and lists through SerializationUtils.fromJsonString. A map of
 * dimension metadata is converted entry by entry, keeping the source key order.
 */
package kd.macc.faf.olap.driver;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;

public class OlapDeserialize {

    private static  <T> T deserialize(String jsonStr, Class<T> tClass){
        try {
            return JSONUtils.cast(jsonStr, tClass, true);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", String.format(ResManager.loadKDString("反序列化异常：%1$s。（%2$s）","OlapDeserialize_0","macc-faf-common",new Object[0]),e.getMessage(), jsonStr)));
        }
    }
    public static  <T> List<T> deserializeToList(List<String> jsonList, Class<T> tClass){
        try {
            // One bad element aborts the whole list, and the error message then includes the
            // entire input list.
            return jsonList.stream().map(jsonStr-> SerializationUtils.fromJsonString(jsonStr,tClass)).collect(Collectors.toList());
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", String.format(ResManager.loadKDString("反序列化异常：%1$s。（%2$s）","OlapDeserialize_0","macc-faf-common",new Object[0]),e.getMessage(), jsonList)));
        }
    }


    public static <T> Map<String,T> deserializeOlapServerDimemsionMetaInfoMap(Map<String,String> jsonStrMap,Class<T> classz){

        // The identity handler stores each deserialized bean under its original key unchanged.
        return deserializeOlapServerDimemsionMetaInfoMap(jsonStrMap,classz,t->t);
    }
    /**
     * 维度元数据集合反序列化
     * @param jsonStrMap  元数据 json
     * @param classz 对应bean 类
     * @param dataHander 自定义数据处理
     * @param <T>
     * @return
     */
    private static <T,K,R> Map<K,R> deserializeOlapServerDimemsionMetaInfoMap(Map<K,String> jsonStrMap, Class<T> classz, Function<T,R> dataHander){
        // Null or empty input returns a new empty map rather than null, so callers can iterate
        // without checks.
        if (jsonStrMap == null || jsonStrMap.isEmpty()){
            return new HashMap<>(0);
        }
        // LinkedHashMap keeps the iteration order of the input map in the result.
        Map<K,R> result = new LinkedHashMap<>(jsonStrMap.size());
        for(Map.Entry<K,String> entry:jsonStrMap.entrySet()){
            T deserialize = deserialize(entry.getValue(), classz);
            // The handler's output, not the raw bean, is what gets stored, which lets callers
            // reshape values during conversion.
            result.put(entry.getKey(),dataHander.apply(deserialize));
        }
        return result;
    }

}
