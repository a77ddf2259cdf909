/*
 * Collapses each group of business-bill rows into one output row per entry id, laid out by the
 * target row meta. The constructor sorts the field mappings into direct columns, assist columns
 * copied by target name and "dim_" sub-entry mappings keyed by flex field value, and it prepares a
 * template for default values. reduce fills the per-entry values (ids, direct and assist columns,
 * defaults, common conditions) when an entry id is first seen. It fills sub-entry conditions and
 * flex values on every row, and each finished row passes through the optional transformer before
 * it is collected.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

/**
 * 接到业务单_凭证处理 分组 取 第一行
 */
public class FAFBizVoucherReduceMulitGroupFunction extends FAFAbstractReduceFunction {

    private static final long serialVersionUID = -5043350690486792967L;
    private RowMeta rowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    /**
     * Template for a fresh output row: string columns start as a single space, long columns as 0,
     * decimal columns as zero and other types as null; reduce clones it for each new entry so
     * result rows never share one array.
     */
    private Object[] rowXValue;
    /**
     * Key is the text after "dim_" in a source field, matched against a row's sub-entry flex field
     * value; the list holds every target field that receives that row's sub-entry value.
     */
    private Map<String, List<String>> subEntryFieldMap;
    /**
     * Target field to source column, only for sources that exist as columns of the input row meta.
     */
    private Map<String, String> directInputMap;
    /**
     * Target fields whose source starts with the entry number, splits into exactly two parts after
     * it, and whose own name is an input column; they are copied from that same-named column.
     */
    private List<String> assistList;
    /**
     * Input column of the entry id, or -1 when the input has none, in which case all rows of a
     * group share entry id 0 and yield a single output row.
     */
    private final int entryNumberIndex;
    private final Map<Integer, Set<String>> levelMeasureMap;
    /**
     * Transient, so reduce rebuilds it lazily after deserialization; it holds the conditions
     * evaluated once per entry.
     */
    private transient Map<String, CalculateCondition> commonCalContionMap;
    /**
     * Conditions that read the sub-entry flex field or value, which change from row to row, so
     * they are evaluated on every row.
     */
    private transient Map<String, CalculateCondition> aiAsstCalContionMap;

    public FAFBizVoucherReduceMulitGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO) {
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        rowXValue = new Object[newRowMeta.getFieldCount()];
        for (int i = 0; i < newRowMeta.getFields().length; i++) {
            if (DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = " ";
            } else if (DataType.LongType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = 0L;
            } else if (DataType.BigDecimalType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = BigDecimal.ZERO;
            }
        }
        // Built against the output meta here so that reduce can fetch it through getTransformer.
        paDataSyncPOJO.buildTransformer(newRowMeta);
        int size = paDataSyncPOJO.getFieldMappings().size();
        subEntryFieldMap = new HashMap<>(size);
        directInputMap = new HashMap<>(size);
        assistList = new ArrayList<>(size);
        for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet()) {
            String sourceField = entry.getValue();
            // Mappings without a source are skipped; sources that match none of the three branches
            // below are ignored as well.
            if (sourceField == null)
                continue;
            int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
            if (fieldIndex != -1) {
                directInputMap.put(entry.getKey(), entry.getValue());
            } else if (sourceField.startsWith(paDataSyncPOJO.getEntryNumber())) {
                // Skips the entry number plus one separator character before splitting, so only a
                // remainder with exactly one underscore yields two parts.
                String[] assistSplit = sourceField.substring(paDataSyncPOJO.getEntryNumber().length() + 1).split("_");
                if (assistSplit.length == 2 && rowMeta.getFieldIndex(entry.getKey(), false) != -1) {
                    assistList.add(entry.getKey());
                }
            } else if (sourceField.startsWith("dim_")) {
                String key = sourceField.substring("dim_".length());
                List<String> targetFields = subEntryFieldMap.get(key);
                if (targetFields == null) {
                    subEntryFieldMap.putIfAbsent(key, new ArrayList<>(Collections.singletonList(entry.getKey())));
                } else {
                    targetFields.add(entry.getKey());
                }
            }
        }
        entryNumberIndex = rowMeta.getFieldIndex(paDataSyncPOJO.getEntryNumber(), false);
        levelMeasureMap = paDataSyncPOJO.getLevelMeasureMap();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }

    @Override
    public void reduce(final Iterable<RowX> iterable, Collector out) {
        AlgoXRelationShipWritePosTransformer transformer = paDataSyncPOJO.getTransformer();
        // Both maps are null only before the first call on this instance, so the conditions are
        // parsed once and then reused.
        if (commonCalContionMap == null && aiAsstCalContionMap == null) {
            commonCalContionMap = new HashMap<>(10);
            aiAsstCalContionMap = new HashMap<>(10);
            if (paDataSyncPOJO.getConditionMap() != null && !paDataSyncPOJO.getConditionMap().isEmpty()) {
                for (Map.Entry<String, String> conditionEntry : paDataSyncPOJO.getConditionMap().entrySet()) {
                    CalculateCondition condition = new CalculateCondition(paDataSyncPOJO.getDataSourceNumber(), conditionEntry.getValue());
                    Set<String> fieldSet = condition.parseProperty();
                    if (fieldSet.contains("entryentity.subentryentity.flexfield") || fieldSet.contains("entryentity.subentryentity.value")) {
                        aiAsstCalContionMap.put(conditionEntry.getKey(), condition);
                    } else {
                        commonCalContionMap.put(conditionEntry.getKey(), condition);
                    }
                }
            }
        }
        // Holds one output row per entry id seen in this group; output order follows this map, not
        // the input order.
        Map<Long, RowX> reduceMap = new HashMap<>(20);
        Long entryId;
        Long cacheEntryId = null;
        int i = 0;
        for (RowX rowX : iterable) {
            boolean newResult = false;
            entryId = 0L;
            if (entryNumberIndex != -1)
                entryId = rowX.getLong(entryNumberIndex);
            RowX result = reduceMap.get(entryId);
            if (result == null) {
                newResult = true;
                result = new RowX(newRowMeta.getFieldCount());
                result.setValues(rowXValue.clone());//复制一份，接下来按凭证下的分录去对结果集赋值
                reduceMap.put(entryId, result);
            }
            if (newResult && (cacheEntryId == null || !cacheEntryId.equals(entryId))) {
                setRowXValue(result, "id", getId());
                setRowXValue(result, "sourcebillid", rowX.getLong(rowMeta.getFieldIndex("id")));//源单id
                for (Map.Entry<String, String> entry : directInputMap.entrySet()) {
                    // Level-1 measures are copied only while i is 0: in a group with entries 101
                    // then 102, the row opened for 102 keeps the template zero for them, so the
                    // measure is not counted twice.
                    if (i > 0 && levelMeasureMap.get(1) != null && levelMeasureMap.get(1).contains(entry.getValue())) {
                        continue;
                    }
                    setRowXValue(result, entry.getKey(), rowX.get(rowMeta.getFieldIndex(entry.getValue())));
                }
                for (String field : assistList) {
                    setRowXValue(result, field, rowX.get(rowMeta.getFieldIndex(field)));
                }
                for (Map.Entry<String, Object> defaultEntry : paDataSyncPOJO.getDefaultValueMap().entrySet()) {
                    setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue());
                }
                for (Map.Entry<String, CalculateCondition> conditionEntry : commonCalContionMap.entrySet()) {
                    setRowXValue(result, conditionEntry.getKey(), ConditionExecutor.exeMeasureCondition(rowX, conditionEntry.getValue(), rowMeta));
                }
            }
            // Only non-null results are written, so a later row of the same entry can fill a value
            // but cannot erase one set earlier.
            for (Map.Entry<String, CalculateCondition> conditionEntry : aiAsstCalContionMap.entrySet()) {
                Object conditionValue = ConditionExecutor.exeMeasureCondition(rowX, conditionEntry.getValue(), rowMeta);
                if (conditionValue != null) {
                    setRowXValue(result, conditionEntry.getKey(), conditionValue);
                }
            }
            if (!subEntryFieldMap.isEmpty()) {
                // Example: with "dim_A" mapped to targets X and Y, a row whose flex field is A
                // writes its sub-entry value string into both X and Y of its entry's result.
                String flexField = rowX.getString(rowMeta.getFieldIndex("entryentity.subentryentity.flexfield"));
                if (subEntryFieldMap.get(flexField) != null) {
                    for (String field : subEntryFieldMap.get(flexField)) {
                        setRowXValue(result, field, rowX.getString(rowMeta.getFieldIndex("entryentity.subentryentity.value")));
                    }
                }
            }
            cacheEntryId = entryId;
            i++;
        }
        // Entry rows are emitted only after the whole group has been read, so all sub-entry values
        // are in place before the transformer runs.
        for (RowX value : reduceMap.values()) {
            if (transformer != null) {
                transformer.convert(value, newRowMeta);
            }
            out.collect(value);
        }
    }
}
