/*
 * Merges each group of rows into widened rows that carry the group's assist values for one flex
 * field, each placed in the target field mapped to its assist type. The constructor selects the
 * flex mappings and appends only those target fields the input lacks. reduce copies the input
 * columns from the first row of a run and adds each row's assist value. It emits the run when a
 * row has a null or zero entry id, or when the group ends.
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
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.helper.EntityMetaHelper;

/**
 * glassist
 */
public class FAFGlassistReduceGroupFunction extends FAFAbstractReduceFunction {

    private static final long serialVersionUID = 7786553560664183903L;
    private final RowMeta rowMeta;
    private final FAFDataSyncPOJO paDataSyncPOJO;
    private final Map<String, String> flexFieldMappings;
    private final String flexField;
    private final List<String> assistPrefixs;
    private final Object[] rowXValue;
    /**
     * Suffix of the "_asstype" and "_assval" column names read in reduce.
     */
    private final String entityNumber;

    public FAFGlassistReduceGroupFunction(RowMeta rowMeta, RowMeta resultRowMeta, FAFDataSyncPOJO paDataSyncPOJO, String flexField, String entityNumber) {
        flexFieldMappings = new HashMap<>(10);
        this.rowMeta = rowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        this.flexField = flexField;
        this.entityNumber = entityNumber;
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
            if (rowMeta.getFieldIndex(targetField, false) == -1) {
                fieldList.add(resultRowMeta.getField(targetField).copy());
            }
        }
        this.newRowMeta = new RowMeta(fieldList.toArray(new Field[0]));
        rowXValue = new Object[newRowMeta.getFieldCount()];
        for (int i = 0; i < newRowMeta.getFields().length; i++) {
            if (DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = "";
            }
        }
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX result = new RowX(newRowMeta.getFieldCount());
        result.setValues(rowXValue.clone());
        int i = 0;
        for (RowX rowX : iterable) {
            // i counts the rows since the last emit; the first row of each run supplies all input
            // columns of the result.
            if (i++ == 0) {
                for (int j = 0; j < rowMeta.getFieldCount(); j++) {
                    result.set(j, rowX.get(j));
                }
            }
            // Falls back to the "id" column when no entry number is configured.
            Long entryId = rowX.getLong(rowMeta.getFieldIndex(paDataSyncPOJO.getEntryNumber() == null ? "id" : paDataSyncPOJO.getEntryNumber()));
            // A null or zero entry id closes the run: the result so far is collected, and the next
            // run starts with a fresh template row and a reset counter.
            if (entryId == null || entryId == 0) {
                collector.collect(result);
                i = 0;
                result = new RowX(newRowMeta.getFieldCount());
                result.setValues(rowXValue.clone());
                continue;
            }

            Object flexFieldValue = rowX.get(rowMeta.getFieldIndex(flexField + "_assval" + entityNumber));
            String asstype = rowX.getString(rowMeta.getFieldIndex(flexField + "_asstype" + entityNumber));
            // Rows without a type or value still count toward the run but add no assist value.
            if (asstype == null || flexFieldValue == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : flexFieldMappings.entrySet()) {
                for (String assistPrefix : assistPrefixs) {
                    // Example: rows typed T1 with value 5 and T2 with value 7 put 5 and 7 into the
                    // targets mapped to T1 and T2 of the same result row.
                    if (entry.getValue().startsWith(assistPrefix) && entry.getValue().substring(assistPrefix.length() + 1).equals(asstype)) {
                        result.set(newRowMeta.getFieldIndex(entry.getKey()), flexFieldValue);
                        setRowXValue(result, entry.getKey(), flexFieldValue);
                    }
                }
            }
        }
        // The last run is emitted only if a row reached it after the last reset, so a group ending
        // on a zero entry id adds no extra empty row.
        if (i != 0) {
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
