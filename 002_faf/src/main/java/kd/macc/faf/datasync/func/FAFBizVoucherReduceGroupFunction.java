/*
 * Reduces each run of input rows sharing one "id" value into a single output row laid out by
 * newRowMeta. The constructor prepares a template row and sorts the POJO's field mappings into
 * three lookups: input columns read directly, assist fields copied by their own name, and targets
 * keyed by sub-entry flex field. reduce fills a result from the first row of each id, adds flex
 * values from every row of that id, runs the POJO's transformer when one exists, and emits it.
 */
package kd.macc.faf.datasync.func;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

public class FAFBizVoucherReduceGroupFunction extends FAFAbstractReduceFunction {
    private static final long serialVersionUID = 1209166427405685540L;
    private RowMeta rowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    private Object[] rowXValue;
    private Map<String, List<String>> subEntryFieldMap;
    private Map<String, String> directInputMap;
    private List<String> assistList;

    public FAFBizVoucherReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO) {
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        // Template for every result row: string columns start as a single space, long columns as 0
        // and all others as null.
        this.rowXValue = new Object[newRowMeta.getFieldCount()];

        for (int i = 0; i < newRowMeta.getFields().length; ++i) {
            if (DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
                this.rowXValue[i] = " ";
            } else if (DataType.LongType.equals(newRowMeta.getField(i).getDataType())) {
                this.rowXValue[i] = 0L;
            }
        }

        paDataSyncPOJO.buildTransformer(newRowMeta);
        int size = paDataSyncPOJO.getFieldMappings().size();
        this.subEntryFieldMap = new HashMap(size);
        this.directInputMap = new HashMap(size);
        this.assistList = new ArrayList(size);

        for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet()) {
            String sourceField = entry.getValue();
            if (sourceField == null) {
                continue;
            }

            // Mappings run from target field (key) to source field (value); a source that is a
            // real input column wins over the prefix rules below, and a null source is skipped.
            int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
            if (fieldIndex != -1) {
                this.directInputMap.put(entry.getKey(), entry.getValue());
            } else if (sourceField.startsWith(paDataSyncPOJO.getEntryNumber())) {
                // Drops the entry number and the one character after it, then expects exactly two
                // parts split on "_": with entry number e and source e.a_b the rest is a_b, giving
                // two parts. The target is kept only if the input also has a column named like the
                // target, since reduce copies it by that name.
                String[] assistSplit = sourceField.substring(paDataSyncPOJO.getEntryNumber().length() + 1).split("_");
                if (assistSplit.length == 2 && rowMeta.getFieldIndex(entry.getKey(), false) != -1) {
                    this.assistList.add(entry.getKey());
                }
            } else if (sourceField.startsWith("dim_")) {
                // Several targets may share one flex key, so each key maps to a list; dim_k mapped
                // by targets t1 and t2 gives k to [t1, t2].
                String key = sourceField.substring("dim_".length());
                List<String> targetFields = (List) this.subEntryFieldMap.get(key);
                if (targetFields == null) {
                    this.subEntryFieldMap.putIfAbsent(key, new ArrayList(Collections.singletonList(entry.getKey())));
                } else {
                    targetFields.add(entry.getKey());
                }
            }
        }
    }

    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }

    public void reduce(Iterable<RowX> iterable, Collector out) {
        AlgoXRelationShipWritePosTransformer transformer = this.paDataSyncPOJO.getTransformer();
        RowX result = new RowX(this.newRowMeta.getFieldCount());
        // Each result gets its own copy of the template array, so writes to one output row leave
        // the template untouched.
        result.setValues(this.rowXValue.clone());
        Long cacheId = null;
        Iterator rowIterator = iterable.iterator();

        while (rowIterator.hasNext()) {
            RowX rowX = (RowX) rowIterator.next();
            Long id = rowX.getLong(this.rowMeta.getFieldIndex("id"));
            // Rows with a null id are skipped. The id is compared only with the previous one, so
            // rows of one id must arrive adjacent; a repeated id after a different id starts a
            // second result.
            if (id != null) {
                if (!id.equals(cacheId)) {
                    if (cacheId != null) {
                        if (transformer != null) {
                            transformer.convert(result, this.newRowMeta);
                        }

                        out.collect(result);
                        result = new RowX(this.newRowMeta.getFieldCount());
                        result.setValues(this.rowXValue.clone());
                    }

                    // Header values come from the first row of each id in this order: a fresh id,
                    // the source id, direct and assist fields, defaults, then condition results.
                    // Later writes replace earlier ones for most column types, but BigDecimal
                    // columns add up, as setRowXValue does.
                    cacheId = id;
                    this.setRowXValue(result, "id", this.getId());
                    this.setRowXValue(result, "sourcebillid", id);
                    Iterator iterator = this.directInputMap.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = (Map.Entry) iterator.next();
                        this.setRowXValue(result, entry.getKey(), rowX.get(this.rowMeta.getFieldIndex(entry.getValue())));
                    }

                    iterator = this.assistList.iterator();

                    while (iterator.hasNext()) {
                        String field = (String) iterator.next();
                        this.setRowXValue(result, field, rowX.get(this.rowMeta.getFieldIndex(field)));
                    }

                    iterator = this.paDataSyncPOJO.getDefaultValueMap().entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> defaultEntry = (Map.Entry) iterator.next();
                        this.setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue());
                    }

                    iterator = this.paDataSyncPOJO.getConditionMap().entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, String> conditionEntry = (Map.Entry) iterator.next();
                        CalculateCondition condition = new CalculateCondition(this.paDataSyncPOJO.getDataSourceNumber(), conditionEntry.getValue());
                        this.setRowXValue(result, conditionEntry.getKey(), ConditionExecutor.exeMeasureCondition(rowX, condition, this.rowMeta));
                    }
                }

                // Runs for every row of the current id, the first included: the row's flexfield
                // picks the target fields, and its value column is written into each of them as a
                // string.
                if (!this.subEntryFieldMap.isEmpty()) {
                    String flexField = rowX.getString(this.rowMeta.getFieldIndex("entryentity.subentryentity.flexfield"));
                    if (this.subEntryFieldMap.get(flexField) != null) {
                        Iterator fieldIterator = ((List) this.subEntryFieldMap.get(flexField)).iterator();

                        while (fieldIterator.hasNext()) {
                            String field = (String) fieldIterator.next();
                            this.setRowXValue(result, field, rowX.getString(this.rowMeta.getFieldIndex("entryentity.subentryentity.value")));
                        }
                    }
                }
            }
        }

        // Emits the last pending result; a group with no non-null id emits nothing.
        if (cacheId != null) {
            if (transformer != null) {
                transformer.convert(result, this.newRowMeta);
            }

            out.collect(result);
        }

    }
}
