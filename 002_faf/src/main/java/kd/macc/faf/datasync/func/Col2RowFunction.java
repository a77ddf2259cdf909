/*
 * Turns one input row into several rows, one per dimension value, for data transfers of type "7",
 * and passes rows through unchanged when there are none. The constructor splits those transfers
 * into parallel lists of Col2RowDTO and target measure field, gathers every dimension value they
 * name, and lists as constants the type "3" fields absent from the dimension number set. flatMap
 * copies the input row per dimension value, adds the listed source measures into each copy, and
 * zeroes the constants on all copies but the first.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.model.Col2RowDTO;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

public class Col2RowFunction extends FlatMapFunction {
    private static final long serialVersionUID = 2076880704685606586L;
    private final RowMeta rowMeta;
    private final List<Col2RowDTO> col2RowDTOS;
    private String dimensionField = null;
    private final List<String> measureFields = new ArrayList(10);
    private final Set<Object> dimensionValues = new HashSet(10);
    private final List<String> constantList = new ArrayList(10);
    private boolean throwException = false;

    public Col2RowFunction(RowMeta rowMeta, List<DataSyncTransfer> dataTransfers, boolean throwException, Set<String> dimensionNumberSet) {
        this.rowMeta = rowMeta;
        this.col2RowDTOS = new ArrayList(dataTransfers.size());
        this.throwException = throwException;
        Iterator transferIterator = dataTransfers.iterator();

        while (transferIterator.hasNext()) {
            DataSyncTransfer dataTransfer = (DataSyncTransfer) transferIterator.next();
            if ("7".equals(dataTransfer.getTransferType())) {
                Col2RowDTO col2RowDTO = dataTransfer.getCol2RowDTO();
                // The dimension column comes from the first type "7" transfer only, as the second
                // of its field names; every later transfer writes its dimension value into that
                // same column.
                if (this.dimensionField == null) {
                    this.dimensionField = col2RowDTO.getFieldNames().get(1);
                }

                // measureFields and col2RowDTOS grow together, so index i in one matches index i
                // in the other inside flatMap.
                this.measureFields.add(dataTransfer.getFieldName());
                this.col2RowDTOS.add(col2RowDTO);
                this.dimensionValues.addAll(col2RowDTO.getCol2RowMap().keySet());
            } else if ("3".equals(dataTransfer.getTransferType()) && !dimensionNumberSet.contains(dataTransfer.getFieldName())) {
                this.constantList.add(dataTransfer.getFieldName());
            }
        }

    }

    public void flatMap(RowX rowX, Collector collector) {
        if (this.col2RowDTOS != null && !this.col2RowDTOS.isEmpty()) {
            // Keyed by dimension value and shared across transfers, so a dimension value named by
            // two transfers gets one output row carrying both measure fields.
            Map<Object, RowX> collectorMap = new HashMap(this.dimensionValues.size());

            for (int i = 0; i < this.col2RowDTOS.size(); ++i) {
                Map<Object, RowX> cacheMap = new HashMap(this.dimensionValues.size());
                Col2RowDTO col2RowDTO = this.col2RowDTOS.get(i);
                String measureField = this.measureFields.get(i);
                Map<Object, List<String>> col2RowMap = col2RowDTO.getCol2RowMap();
                boolean allZeroOrNull = true;
                Iterator entryIterator = col2RowMap.entrySet().iterator();

                while (entryIterator.hasNext()) {
                    Map.Entry<Object, List<String>> entry = (Map.Entry) entryIterator.next();
                    if (this.dimensionValues.contains(entry.getKey())) {
                        RowX collectRow = collectorMap.get(entry.getKey());
                        if (collectRow == null) {
                            // A new output row starts as a copy of the input with a fresh global
                            // id, so each emitted row has its own id.
                            collectRow = rowX.copy();
                            FAFDataSyncUtil.setRowXValue(collectRow, "id", DB.genGlobalLongId(), this.rowMeta);
                        }

                        FAFDataSyncUtil.setRowXValue(collectRow, this.dimensionField, entry.getKey(), this.rowMeta);
                        List<String> measureList = (List) entry.getValue();
                        Iterator measureIterator = measureList.iterator();

                        while (measureIterator.hasNext()) {
                            String sourceMeasureField = (String) measureIterator.next();
                            String field = "_" + sourceMeasureField;
                            BigDecimal val = FAFDataSyncUtil.getBigDecimal(rowX.get(this.rowMeta.getFieldIndex(field)), this.throwException);
                            if (val.compareTo(BigDecimal.ZERO) != 0) {
                                allZeroOrNull = false;
                            }

                            FAFDataSyncUtil.addRowXValue(collectRow, measureField, val, this.rowMeta);
                            // A copy is cached only when its entry lists at least one source
                            // measure.
                            cacheMap.put(entry.getKey(), collectRow);
                        }
                    }
                }

                // The test is per transfer, not per entry: with entries X to [a] and Y to [b],
                // where _a is 5 and _b is 0, rows X and Y are both kept, while if both were 0 this
                // transfer adds neither. If every transfer is all zero, nothing is emitted for the
                // input row.
                if (!allZeroOrNull) {
                    collectorMap.putAll(cacheMap);
                }
            }

            int i = 1;
            Iterator valueIterator = collectorMap.values().iterator();

            while (valueIterator.hasNext()) {
                RowX value = (RowX) valueIterator.next();
                // Only whichever row the map yields first keeps the constant values; later rows
                // get zero there, so a sum over the emitted rows counts each constant once.
                if (i != 1) {
                    Iterator constantIterator = this.constantList.iterator();

                    while (constantIterator.hasNext()) {
                        String field = (String) constantIterator.next();
                        FAFDataSyncUtil.setRowXValue(value, field, BigDecimal.ZERO, this.rowMeta);
                    }
                }

                ++i;
                collector.collect(value);
            }
        } else {
            collector.collect(rowX);
        }

    }

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
