package kd.macc.faf.bservice.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.bservice.system.Dimension;

/**
 * 维度字段为空时填入该维度的缺省值（文本为空格，主键为 0）
 */
public class DimensionNullToDefaultValueMapFunc extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int[] dimensionIndexes;
    private final Object[] defaultValues;

    public DimensionNullToDefaultValueMapFunc(RowMeta rowMeta, List<Dimension> dimensions) {
        this.rowMeta = rowMeta;
        this.dimensionIndexes = new int[dimensions.size()];
        this.defaultValues = new Object[dimensions.size()];
        for (int i = 0; i < dimensions.size(); i++) {
            Dimension dimension = dimensions.get(i);
            int index = rowMeta.getFieldIndex(dimension.getNumber(), false);
            dimensionIndexes[i] = index;
            if (index >= 0) {
                defaultValues[i] = rowMeta.getField(index).getDataType().convertValue(dimension.getFieldDefaultValue());
            }
        }
    }

    @Override
    public RowX map(RowX row) {
        for (int i = 0; i < dimensionIndexes.length; i++) {
            int index = dimensionIndexes[i];
            if (index >= 0 && row.get(index) == null) {
                row.set(index, defaultValues[i]);
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
