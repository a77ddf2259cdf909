/*
 * Map step that rewrites each row for display: fields named in the enum dimension map have their
 * stored enum IDs replaced by display text, and timestamp fields become epoch milliseconds. The
 * output layout is built once in the constructor from copies of the source fields with the
 * matching type changes, so map and getResultRowMeta have to agree on which fields are converted.
 */
package kd.macc.faf.dataquery.func;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.datatype.DateType;
import kd.bos.orm.util.CollectionUtils;

/**
 * 分析器查询明细将枚举维度的枚举ID转成枚举值
 */
public class FAFQingAnalysisEnumDimensionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by field name, then by stored enum ID, giving the text to show.
     */
    private final Map<String, Map<Object, String>> enumDimensionDataMap;

    private final RowMeta resultRowMeta;

    public FAFQingAnalysisEnumDimensionMapFunction(RowMeta rowMeta, Map<String, Map<Object, String>> enumDimensionDataMap) {
        this.sourceRowMeta = rowMeta;
        this.enumDimensionDataMap = enumDimensionDataMap;
        this.resultRowMeta = buildResultRowMeta();
    }

    @Override
    public Object[] map(Row row) {
        // The value array is changed in place and returned as the mapped row.
        Object[] rowValues = ((AbstractRow) row).values();

        Field[] fields = this.resultRowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            Map<Object, String> enumItemMap = enumDimensionDataMap.get(fields[i].getName());
            Object rowValue = rowValues[i];
            if (!CollectionUtils.isEmpty(enumItemMap)) {
                // IDs missing from the map fall back to their string form; example: with {1: "A"},
                // the value 1 becomes "A" and 2 becomes "2".
                rowValues[i] = enumItemMap.getOrDefault(rowValue, String.valueOf(rowValue));
            } else if (rowValue instanceof Timestamp) {
                // getTime gives milliseconds since the epoch, matching the LongType set for
                // timestamp fields in buildResultRowMeta.
                rowValues[i] = ((Timestamp) rowValue).getTime();
            }
        }

        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }


    private RowMeta buildResultRowMeta() {
        Field[] sourceFields = sourceRowMeta.getFields();
        Field[] resultFields = new Field[sourceFields.length];
        for (int i = 0; i < sourceFields.length; i++) {
            // Each field is copied so that changing its data type leaves the source row meta
            // untouched.
            Field sourceFieldCopy = sourceFields[i].copy();
            if (DateType.TimestampType.equals(sourceFields[i].getDataType())) {
                sourceFieldCopy.setDataType(DataType.LongType);
            } else if (enumDimensionDataMap.containsKey(sourceFieldCopy.getName())) {
                sourceFieldCopy.setDataType(DataType.StringType);
            }
            resultFields[i] = sourceFieldCopy;
        }
        return new RowMeta(resultFields);
    }
}
