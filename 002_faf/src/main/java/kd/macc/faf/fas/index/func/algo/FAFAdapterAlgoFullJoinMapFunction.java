package kd.macc.faf.fas.index.func.algo;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * algo 全连接结果的合并（见 FAFAdapterAlgoFullJoin）
 */
public class FAFAdapterAlgoFullJoinMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final FAFAdapterAlgoFullJoin join;

    public FAFAdapterAlgoFullJoinMapFunction(FAFAdapterAlgoFullJoin join) {
        this.join = join;
    }

    @Override
    public Object[] map(Row row) {
        return join.join(((AbstractRow) row).values());
    }

    @Override
    public RowMeta getResultRowMeta() {
        return join.getResultRowMeta();
    }
}
