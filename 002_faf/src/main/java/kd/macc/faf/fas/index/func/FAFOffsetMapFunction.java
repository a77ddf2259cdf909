package kd.macc.faf.fas.index.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 期间偏移：把期间字段的值按对应表（取数期间 id -> 对应的本期期间 id）换成本期期间，使同环比、offset 取到的数据与本期按期间对齐；
 * 表中没有的期间保持不变
 */
public class FAFOffsetMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int periodIndex;
    private final Map<Long, Long> linkMap;

    public FAFOffsetMapFunction(RowMeta rowMeta, String periodFieldName, Map<Long, Long> linkMap) {
        this.rowMeta = rowMeta;
        this.periodIndex = rowMeta.getFieldIndex(periodFieldName);
        this.linkMap = linkMap;
    }

    @Override
    public RowX map(RowX rowX) {
        RowX newRowX = rowX.copy();
        Object period = rowX.get(periodIndex);
        if (period instanceof Number) {
            Long target = linkMap.get(((Number) period).longValue());
            if (target != null) {
                newRowX.set(periodIndex, rowMeta.getField(periodIndex).getDataType().convertValue(target));
            }
        }
        return newRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
