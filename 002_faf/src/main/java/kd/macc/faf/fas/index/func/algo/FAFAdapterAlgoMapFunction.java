package kd.macc.faf.fas.index.func.algo;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

/**
 * x包的map函数和algo的MapFunction不兼容，这个函数用于进行兼容处理。
 */
public class FAFAdapterAlgoMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final kd.bos.algox.MapFunction func;

    public FAFAdapterAlgoMapFunction(kd.bos.algox.MapFunction func) {
        this.func = func;
    }

    @Override
    public Object[] map(Row row) {
        return values(func.map(new RowX(((AbstractRow) row).values())), getResultRowMeta().getFieldCount());
    }

    @Override
    public RowMeta getResultRowMeta() {
        return func.getResultRowMeta();
    }

    static Object[] values(RowX rowX, int count) {
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            values[i] = rowX.get(i);
        }
        return values;
    }
}
