/*
 * Blanks out calculated measures in a detail query by writing "-" into their columns. The
 * constructor resolves the column offsets first and then builds a result meta in which those
 * columns are typed as strings, so the "-" values match their declared type.
 */
package kd.macc.faf.dataquery.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * 明细查询：计算度量处理
 *
 */
public class FAFReportQueryDetailCalMeasureMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Source column offsets of the calculated measures. They must be filled before
     * buildResultRowMeta runs, because that method reads them.
     */
    private final List<Integer> offsetCalMeasureNumbers = new ArrayList<>(4);

    private final RowMeta resultRowMeta;

    public FAFReportQueryDetailCalMeasureMapFunction(RowMeta rowMeta, List<String> calMeasureNumberList) {
        setSourceRowMeta(rowMeta);

        for (String calMeasureNumber : calMeasureNumberList) {
            offsetCalMeasureNumbers.add(rowMeta.getFieldIndex(calMeasureNumber));
        }

        this.resultRowMeta = buildResultRowMeta();
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        // Overwrites the row's value array in place; every other column passes through unchanged.
        for (Integer offsetCalMeasureNumber : offsetCalMeasureNumbers) {
            rowValues[offsetCalMeasureNumber] = "-";
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    private RowMeta buildResultRowMeta() {
        Field[] sourceFields = sourceRowMeta.getFields();
        Field[] resultFields = new Field[sourceFields.length];
        for (int i = 0; i < sourceFields.length; i++) {
            // Each field is copied, so the retyping to string is applied to the copy and not to
            // the source meta's own field objects.
            Field sourceFieldCopy = sourceFields[i].copy();
            if (offsetCalMeasureNumbers.contains(i)) {
                sourceFieldCopy.setDataType(DataType.StringType);
            }
            resultFields[i] = sourceFieldCopy;
        }
        return new RowMeta(resultFields);
    }
}
