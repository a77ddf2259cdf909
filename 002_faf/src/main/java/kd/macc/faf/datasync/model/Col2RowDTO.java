/*
 * Parses a JSON string into a column-to-row conversion spec: a dimension id, a list of field
 * names, a parallel list of SQL type codes, and entry rows. In each entry row, element 0 is a
 * measure field and element 1 is a value. getAllMeasureFields and getCol2RowMap both read only
 * those rows. getCol2RowMap also uses the second type code to convert values before grouping.
 */
package kd.macc.faf.datasync.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.faf.common.FAFUtils;

public class Col2RowDTO implements Serializable {

    private static final long serialVersionUID = 520789109498016744L;

    // 被转列维度
    private Long dimension;
    // 指标字段列表
    private List<String> fieldNames;
    // 指标字段数据类型
    private List<Integer> fieldDataTypes;
    // 转行后的指标字段和字段值列表
    private List<List<Object>> entryentity;


    public Col2RowDTO(String col2RowValue) {
        // A key missing from the JSON leaves its field null. With entryentity null, both derived
        // getters below fail on its size() call.
        final Map<String, Object> entryData = (Map<String, Object>) SerializationUtils.fromJsonString(col2RowValue, Map.class);
        this.dimension = (Long) entryData.get("dimension");
        this.fieldNames = (List<String>) FAFUtils.cast(entryData.get("fieldNames"));
        this.fieldDataTypes = (List<Integer>) FAFUtils.cast(entryData.get("fieldDataTypes"));
        this.entryentity = (List<List<Object>>) FAFUtils.cast(entryData.get("entryentity"));
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public List<Integer> getFieldDataTypes() {
        return fieldDataTypes;
    }

    public void setFieldDataTypes(List<Integer> fieldDataTypes) {
        this.fieldDataTypes = fieldDataTypes;
    }

    public List<List<Object>> getEntryentity() {
        return entryentity;
    }

    public void setEntryentity(List<List<Object>> entryentity) {
        this.entryentity = entryentity;
    }

    /**
     * Takes element 0 of each entry row as text, in row order, keeping duplicates. Every row needs
     * a non-null first element.
     */
    public List<String> getAllMeasureFields() {
        List<String> result = new ArrayList<>(this.entryentity.size());
        for (List<Object> objects : this.entryentity) {
            result.add(objects.get(0).toString());
        }
        return result;
    }

    /**
     * Groups measure fields by their converted element 1. For example, rows [amt,1], [qty,1],
     * [cost,2] give {1: [amt, qty], 2: [cost]}.
     */
    public Map<Object, List<String>> getCol2RowMap() {
        Map<Object, List<String>> result = new HashMap<>(this.entryentity.size());
        // Index 1 is the type of the value column, and that one type is applied to every row.
        // Values that convert to equal keys therefore share one list.
        Integer sqlType = this.fieldDataTypes.get(1);
        DataType dataType = DataType.fromSqlType(sqlType);
        for (List<Object> objects : this.entryentity) {
            Object key = DataType.convertValue(dataType, objects.get(1));
            List<String> measureList = result.get(key);
            if (null == measureList) {
                measureList = new ArrayList<>(6);
            }
            measureList.add(objects.get(0).toString());
            // The put is needed for a list that was just created. Putting back a list already in
            // the map changes nothing.
            result.put(key, measureList);
        }
        return result;
    }
}
