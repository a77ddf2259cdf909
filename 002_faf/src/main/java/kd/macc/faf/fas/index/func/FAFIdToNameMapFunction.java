package kd.macc.faf.fas.index.func;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 维度 id 换名称（轻分析等按名称展示的请求）：有名称表的维度字段改为名称（无名称时为 id 的文本）；
 * 组织字段的 id 另存在最后的“_id_组织编码”字段，供按组织变量过滤
 */
public class FAFIdToNameMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final Map<Object, String>[] names;
    private final int orgIndex;

    @SuppressWarnings("unchecked")
    public FAFIdToNameMapFunction(RowMeta rowMeta, String orgNumber, Map<String, Map<Object, String>> namesMap) {
        int count = rowMeta.getFieldCount();
        this.orgIndex = orgNumber == null || orgNumber.isEmpty() ? -1 : rowMeta.getFieldIndex(orgNumber, false);
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), orgIndex >= 0 ? count + 1 : count);
        this.names = new Map[count];
        for (int i = 0; i < count; i++) {
            fields[i] = fields[i].copy();
            names[i] = namesMap.get(fields[i].getName());
            if (names[i] != null) {
                fields[i].setDataType(DataType.StringType);
            }
        }
        if (orgIndex >= 0) {
            fields[count] = new Field("_id_" + orgNumber, rowMeta.getField(orgIndex).getDataType());
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX rowX) {
        RowX newRowX = new RowX(resultRowMeta.getFieldCount());
        for (int i = 0; i < names.length; i++) {
            Object value = rowX.get(i);
            if (names[i] != null && value != null) {
                String name = names[i].get(value);
                newRowX.set(i, name != null ? name : String.valueOf(value));
            } else {
                newRowX.set(i, value);
            }
        }
        if (orgIndex >= 0) {
            newRowX.set(names.length, rowX.get(orgIndex));
        }
        return newRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
