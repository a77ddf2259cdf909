package kd.macc.faf.bservice.index.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.bservice.index.IndexValueLink;
import kd.macc.faf.bservice.system.Dimension;

/**
 * 指标计算结果转指标模型行：每行按指标的各值类型拆成多行（维度 + 指标 + 值类型 + 指标值 + 行 id）
 */
public class IndexModelFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = 1L;

    static final String F_INDEX_PK = "index_pk";
    static final String F_INDEX_VALUETYPE = "index_valuetype";
    static final String F_INDEX_VALUE = "index_value";

    private final RowMeta resultRowMeta;
    // 维度在源行中的位置，-1 表示源行没有该维度
    private final int[] dimensionIndexes;
    private final Object[] dimensionDefaults;
    private final List<IndexValueLink> valueLinks;
    private final int[] valueIndexes;

    public IndexModelFlatMapFunction(RowMeta rowMeta, List<Dimension> dimensions, List<IndexValueLink> valueLinks) {
        this.resultRowMeta = buildResultRowMeta(dimensions);
        this.dimensionIndexes = new int[dimensions.size()];
        this.dimensionDefaults = new Object[dimensions.size()];
        for (int i = 0; i < dimensions.size(); i++) {
            Dimension dimension = dimensions.get(i);
            dimensionIndexes[i] = rowMeta.getFieldIndex(dimension.getNumber(), false);
            dimensionDefaults[i] = dimension.getDataType().convertValue(dimension.getFieldDefaultValue());
        }
        this.valueLinks = valueLinks;
        this.valueIndexes = new int[valueLinks.size()];
        for (int i = 0; i < valueLinks.size(); i++) {
            valueIndexes[i] = rowMeta.getFieldIndex(valueLinks.get(i).getColumnKey(), false);
        }
    }

    static RowMeta buildResultRowMeta(List<Dimension> dimensions) {
        List<Field> fields = new ArrayList<>(dimensions.size() + 4);
        for (Dimension dimension : dimensions) {
            fields.add(new Field(dimension.getNumber(), dimension.getDataType()));
        }
        fields.add(new Field(F_INDEX_PK, DataType.LongType));
        fields.add(new Field(F_INDEX_VALUETYPE, DataType.StringType));
        fields.add(new Field(F_INDEX_VALUE, DataType.BigDecimalType));
        // 行 id（列 fid），写入时由输出生成
        fields.add(new Field("id", DataType.LongType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * @param source 源行的值
     * @return 源行在各值类型下的指标模型行（源行没有该值类型的列时不出行）
     */
    List<Object[]> toRows(Object[] source) {
        List<Object[]> rows = new ArrayList<>(valueLinks.size());
        int dimensionCount = dimensionIndexes.length;
        for (int v = 0; v < valueLinks.size(); v++) {
            if (valueIndexes[v] < 0) {
                continue;
            }
            Object[] values = new Object[dimensionCount + 4];
            for (int i = 0; i < dimensionCount; i++) {
                Object value = dimensionIndexes[i] < 0 ? null : source[dimensionIndexes[i]];
                values[i] = value == null ? dimensionDefaults[i] : value;
            }
            IndexValueLink link = valueLinks.get(v);
            values[dimensionCount] = link.getIndexPk();
            values[dimensionCount + 1] = link.getValueType();
            values[dimensionCount + 2] = DataType.BigDecimalType.convertValue(source[valueIndexes[v]]);
            rows.add(values);
        }
        return rows;
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        Object[] source = new Object[rowX.size()];
        for (int i = 0; i < source.length; i++) {
            source[i] = rowX.get(i);
        }
        for (Object[] values : toRows(source)) {
            collector.collect(new RowX(values));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
