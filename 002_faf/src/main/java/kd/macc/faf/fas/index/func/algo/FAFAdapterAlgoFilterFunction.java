/*
 * Lets an algox filter function serve where the algo FilterFunction API is expected, by copying
 * each row's values into a new RowX and delegating the test.
 */
package kd.macc.faf.fas.index.func.algo;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

/**
 * x包的filt函数和algo的FilterFunction不兼容，这个函数用于进行兼容处理。
 *
 */
public class FAFAdapterAlgoFilterFunction extends FilterFunction {


    private static final long serialVersionUID = 1L;

    private final kd.bos.algox.FilterFunction func;
    public FAFAdapterAlgoFilterFunction(kd.bos.algox.FilterFunction func) {
        this.func = func;
    }

    @Override
    public boolean test(Row row) {
        // The incoming row must be an AbstractRow, otherwise the cast throws ClassCastException.
        return func.test(new RowX(((AbstractRow)row).values()));
    }

}
