/*
 * Replaces null values in the listed measure columns with BigDecimal.ZERO, changing the row array
 * in place. Measures that are missing from the row meta resolve to -1 and are ignored. Non-null
 * values and the row layout are left untouched.
 */
package kd.macc.faf.dataquery.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class MeasureNullToZeroMapFunction extends MapFunction {

    private static final long serialVersionUID = -2698703728326884634L;

    private final List<Integer> measureIndexes = new ArrayList<>(16);

    public MeasureNullToZeroMapFunction(RowMeta rowMeta, List<String> measureNumbers) {
        setSourceRowMeta(rowMeta);
        for (String measureNumber : measureNumbers) {
            // The false flag makes a missing measure yield -1 here, and map() checks for that
            // value.
            measureIndexes.add(rowMeta.getFieldIndex(measureNumber, false));
        }
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow)row).values();
        for (Integer measureIndex : measureIndexes) {
            if (measureIndex != -1) {
                if (rowValues[measureIndex] == null) {
                    rowValues[measureIndex] = BigDecimal.ZERO;
                }
            }
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
