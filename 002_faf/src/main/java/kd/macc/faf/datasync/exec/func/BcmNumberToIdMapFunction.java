/*
 * Replaces dimension member numbers in each row with their IDs. The constructor builds the output
 * layout: every field whose name is a key of dimionsionMap becomes a long field named after that
 * dimension's source number, and every other field passes through. It also records the input
 * position of each dimension. map then overwrites those positions in place using numberToId, so
 * column positions stay the same between input and output.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.exec.impl.BcmSyncDimension;

public class BcmNumberToIdMapFunction extends MapFunction {

    private static final long serialVersionUID = -1363303285094156478L;

    private final RowMeta resultRowMeta;
    /**
     * Keyed by column position in the input row meta, so map reads and writes by index instead of
     * looking up names for every row.
     */
    private final Map<Integer, BcmSyncDimension> dimionsionIndexMap;

    public BcmNumberToIdMapFunction(RowMeta rowMeta, Map<String, BcmSyncDimension> dimionsionMap) {
        Field[] fields = rowMeta.getFields();

        Field[] resultFields = new Field[fields.length];
        for (int i = 0; i < resultFields.length; i++) {
            BcmSyncDimension dimension = dimionsionMap.get(fields[i].getName());
            if (dimension != null) {
                // The column keeps its position but becomes LongType under the source-number name,
                // because map puts the looked-up ID there.
                resultFields[i] = new Field(dimension.getSourceNumber(), DataType.LongType);
            } else {
                resultFields[i] = fields[i];
            }
        }

        dimionsionIndexMap = new LinkedHashMap<>(dimionsionMap.size());
        Set<Map.Entry<String, BcmSyncDimension>> entrySet = dimionsionMap.entrySet();
        for (Map.Entry<String, BcmSyncDimension> entry : entrySet) {
            dimionsionIndexMap.put(rowMeta.getFieldIndex(entry.getKey()), entry.getValue());
        }


        resultRowMeta = new RowMeta(resultFields);
    }

    @Override
    public RowX map(RowX row) {
        Set<Map.Entry<Integer, BcmSyncDimension>> entries = dimionsionIndexMap.entrySet();
        for (Map.Entry<Integer, BcmSyncDimension> entry : entries) {
            // Reads the member number as text and writes numberToId's result back at the same
            // index; the incoming row is changed and returned, not copied.
            String number = row.getString(entry.getKey().intValue());
            Object ID = entry.getValue().numberToId(number);
            row.set(entry.getKey().intValue(), ID);
        }

        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
