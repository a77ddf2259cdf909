/*
 * Widens each row with the target fields of one flex assist field and fills the target that
 * matches the row's assist type. The constructor keeps the mappings under a flex property prefix
 * ending in that field and appends their targets after the input fields. It also picks the names
 * of the type and value columns from the flex form. map copies the input values, then writes the
 * row's value into each target whose mapping names the row's type.
 */
package kd.macc.faf.datasync.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.helper.EntityMetaHelper;

/**
 * glassist
 */
public class FAFGlassistMapFunction extends MapFunction {

    private final RowMeta rowMeta;
    private final RowMeta newRowMeta;
    /**
     * Target field to source path, limited to sources under a prefix whose last dot-separated
     * segment equals flexField.
     */
    private final Map<String, String> flexFieldMappings;
    private final String flexField;
    private final List<String> assistPrefixs;
    /**
     * Template of the widened row: string columns start empty and all others start as null.
     */
    private final Object[] rowXValue;
    private String propType;
    private String propValue;


    public FAFGlassistMapFunction(RowMeta rowMeta, RowMeta resultRowMeta, FAFDataSyncPOJO paDataSyncPOJO, String flexField, String flexForm) {
        flexFieldMappings = new HashMap<>(10);
        this.rowMeta = rowMeta;
        this.flexField = flexField;
        assistPrefixs = EntityMetaHelper.matchFlexProperty(paDataSyncPOJO.getDataSourceNumber());
        Map<String, String> fieldMappings = paDataSyncPOJO.getFieldMappings();
        for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
            for (String assistPrefix : assistPrefixs) {
                String[] split = assistPrefix.split("\\.");
                String assist = split[split.length - 1];
                if (assist.equals(flexField) && entry.getValue().startsWith(assistPrefix)) {
                    flexFieldMappings.put(entry.getKey(), entry.getValue());
                }
            }
        }
        Field[] leftFields = rowMeta.getFields();
        List<Field> fieldList = new ArrayList<>(Arrays.asList(leftFields));
        for (String targetField : flexFieldMappings.keySet()) {
            fieldList.add(resultRowMeta.getField(targetField).copy());
        }
        this.newRowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        rowXValue = new Object[newRowMeta.getFieldCount()];
        for (int i = 0; i < newRowMeta.getFields().length; i++) {
            if (DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = "";
            }
        }
        // A "gl_assist" form reads the flexField + "_asstype"/"_assval" + flexForm columns; a
        // "bd_flexauxprop" form reads the "_auxproptype"/"_auxpropval" ones.
        if (flexForm.startsWith("gl_assist")) {
            propType = "_asstype" + flexForm;
            propValue = "_assval" + flexForm;
        } else if (flexForm.startsWith("bd_flexauxprop")) {
            propType = "_auxproptype" + flexForm;
            propValue = "_auxpropval" + flexForm;
        }
    }

    @Override
    public RowX map(RowX rowX) {
        RowX result = new RowX(newRowMeta.getFieldCount());
        result.setValues(rowXValue.clone());
        // Input fields come first in newRowMeta, so the input values keep their indexes.
        for (int j = 0; j < rowMeta.getFieldCount(); j++) {
            result.set(j, rowX.get(j));
        }
        Long flexFieldValue = rowX.getLong(rowMeta.getFieldIndex(flexField + propValue));
        String asstype = rowX.getString(rowMeta.getFieldIndex(flexField + propType));
        // Without both a type and a value, the row leaves with its added target fields at their
        // template values.
        if (asstype == null || flexFieldValue == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : flexFieldMappings.entrySet()) {
            for (String assistPrefix : assistPrefixs) {
                // A mapping matches when its source is the prefix, one separator character and
                // then exactly the row's type; for type T, only targets mapped to that path
                // receive the value.
                if (entry.getValue().startsWith(assistPrefix) && entry.getValue().substring(assistPrefix.length() + 1).equals(asstype)) {
                    result.set(newRowMeta.getFieldIndex(entry.getKey()), flexFieldValue);
                    FAFDataSyncUtil.setRowXValue(result, entry.getKey(), flexFieldValue, newRowMeta);
                }
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
