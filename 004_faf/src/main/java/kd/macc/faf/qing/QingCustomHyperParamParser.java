/*
 * Turns the key and value arrays of a Qing hyperlink into ORM filters on the entity of an analysis
 * model. parse pairs each key with the value at the same index, strips a #id or #in suffix and
 * fills defaults for missing values. It then builds a row meta from all keys so that buildQFilter
 * can find each field's data type. transformTo and buidlSimpleValue convert the text to that type,
 * and for keys marked #in they split a comma list into a set. Callers read the result through
 * getQFilters after parse; the #in markers in endfixMap are kept across parse calls, while the
 * filter list is cleared each time.
 */
package kd.macc.faf.qing;

import com.alibaba.fastjson.JSONArray;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

public class QingCustomHyperParamParser {
    /**
     * 入参值：
     */
    private static final String P_PARAMKEY = "p3_number";
    /**
     * Parameter names under which parse reads the key array and the value array; each element is a
     * JSON object whose text sits in _value.
     */
    private static final String P_PARAMVALUE = "p4_value";
    private static final String symbol_in = "#in";


    private final String entitynumber;
    private final String periodNumber;// 会计期间编码的前缀
    /**
     * Field keys grouped by the suffix they carried; only the #in entry is used, filled by
     * putSymbol and read by transformTo.
     */
    private final Map<String, Set<String>> endfixMap = new HashMap<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    /**
     * Rebuilt by each parse from all keys, so buildQFilter only works after parse has set it.
     */
    private RowMeta rowMeta;

    public QingCustomHyperParamParser(DynamicObject model) {
        DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(model);
        this.entitynumber = syncModel.getEntitynumber();
        this.periodNumber = syncModel.getPeriodNumber();
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void parse(Map<String, CustomHyperParam> params) {
        this.qFilters.clear();
        JSONArray arrKey = (JSONArray) params.get(P_PARAMKEY).getValue();
        JSONArray arrVal = (JSONArray) params.get(P_PARAMVALUE).getValue();
        Map<String, String> keyValue = new LinkedHashMap<>(arrKey.size());
        // Keys and values are matched by index; a value array shorter than the key array leaves
        // the remaining keys to their defaults.
        for (int i = 0; i < arrKey.size(); i++) {
            String keyStr = arrKey.getJSONObject(i).getString("_value");
            String key;
            String tempVal; // 默认值
            // A #id or #in key defaults to 0 and a plain key to an empty string when no value is
            // given.
            if (keyStr.contains("#id")) {
                key = keyStr.substring(0, keyStr.indexOf("#id"));
                tempVal = "0";
            } else if (keyStr.contains(QingCustomHyperParamParser.symbol_in)) {
                key = keyStr.substring(0, keyStr.indexOf(QingCustomHyperParamParser.symbol_in));
                putSymbol(key);
                tempVal = "0";
            } else {
                key = keyStr;
                tempVal = "";
            }
            String val = null;
            if (arrVal.size() > i) {
                val = arrVal.getJSONObject(i).getString("_value");
            }
            if (val == null || val.isEmpty()) {
                val = tempVal;
                // Example: key org.number#id with no value first becomes org.number, then the cut
                // at the first dot leaves org with value 0.
                if (keyStr.contains("#id") && keyStr.contains(".")) {
                    key = key.substring(0, keyStr.indexOf("."));
                }
            }
            // The LinkedHashMap keeps key order; a repeated key keeps its first position but takes
            // the last value.
            keyValue.put(key, val);
        }
        // The joined keys are the field list of the row meta, so each key is looked up as a field
        // of the model's entity.
        rowMeta = ORM.create().createRowMeta(entitynumber, String.join(",", keyValue.keySet()));
        Set<Map.Entry<String, String>> entries = keyValue.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            QFilter qFilter = buildQFilter(entry.getKey(), entry.getValue());
            if (qFilter != null) {
                qFilters.add(qFilter);
            }
        }
    }

    private void putSymbol(String fieldKey) {
        Set<String> fieldKeySet = endfixMap.computeIfAbsent(QingCustomHyperParamParser.symbol_in, k -> new HashSet<>());
        fieldKeySet.add(fieldKey);
    }

    private QFilter buildQFilter(String key, Object value) {
        Field field = rowMeta.getField(key);
        Object val = transformTo(key, field.getDataType(), String.valueOf(value));
        // buidlSimpleValue returns this marker for an empty value on a non-string field.
        if (" is null ".equals(val)) {
            return new QFilter(key, "is null", null);
        }
        if (val != null) {
            if (val instanceof Collection) {
                // Example: thirteen distinct values on a key that starts with the period prefix
                // and a dot throw; twelve become an in filter.
                if (key.startsWith(periodNumber + ".")) {
                    if (((Collection<?>) val).size() > 12) {
                        throw new KDBizException(ResManager.loadKDString("查询的会计期间不能超过12个期间。",
                                "QingCustomHyperParamParser_0", "macc-faf-formplugin"));
                    }
                }
                return new QFilter(key, "in", val);
            } else {
                return new QFilter(key, "=", val);
            }

        }
        // A null from transformTo, as for the texts #null# or null or for an unhandled type, adds
        // no filter.
        return null;
    }

    private Object transformTo(String key, DataType dataType, String value) {
        if (value == null || Objects.equals("#null#", value) || Objects.equals("null", value)) {
            return null;
        }
        // #in
        Set<String> ignoreDot = endfixMap.getOrDefault(QingCustomHyperParamParser.symbol_in, Collections.emptySet());
        // Example: for a #in key of long type, 1,2,2 becomes the set {1, 2}; a value without a
        // comma stays single and gets an equals filter.
        if (ignoreDot.contains(key) && value.contains(",")) {
            String[] split = value.split(",");
            Set<Object> list = new HashSet<Object>(split.length);
            for (String str : split) {
                Object obj = buidlSimpleValue(dataType, str);
                list.add(obj);
            }
            return list;
        } else {
            return buidlSimpleValue(dataType, value);
        }
    }

    private Object buidlSimpleValue(DataType dataType, String value) {
        // String fields keep the text as given, even when it is empty, so they never get the is
        // null marker.
        if (DataType.StringType.equals(dataType)) {
            return value;
        }
        if ("".equals(value)) {
            return " is null ";
        }
        if (DataType.DateType.equals(dataType) || DataType.TimestampType.equals(dataType)) {
            // Dates must match this English pattern; any other text is rethrown as a
            // RuntimeException.
            try {
                return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(value);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        if (DataType.LongType.equals(dataType)) {
            return Long.valueOf(value);
        }
        if (DataType.IntegerType.equals(dataType)) {
            return Integer.valueOf(value);
        }
        if (DataType.BigDecimalType.equals(dataType)) {
            return new BigDecimal(value);
        }
        if (DataType.DoubleType.equals(dataType)) {
            return Double.valueOf(value);
        }
        return null;
    }
}
