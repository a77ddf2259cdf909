/*
 * Fills a missing dimension hash on rows that carry a dimhash column. A row with a blank hash is
 * emitted twice: first a copy with the computed hash and collectstatus set to
 * FLAG_DIM_HASH_CHANGED, then the original with the same hash and its collect status unchanged.
 * Every other row passes through once.
 */
package kd.macc.faf.datasync.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.faf.util.AnalysisModelHashUtil;

public class FillDimHashFlatMapFunction extends FlatMapFunction {
    // 维度散列被补算时写入的归集状态
    public static final long FLAG_DIM_HASH_CHANGED = 99L;

    private final RowMeta rowMeta;
    private final List<String> modelHashDimensionNumberList;

    private final int dimHashIndex;
    private final int collectStatusIndex;

    public FillDimHashFlatMapFunction(RowMeta rowMeta, List<String> modelHashDimensionNumberList) {
        this.rowMeta = rowMeta;
        this.modelHashDimensionNumberList = modelHashDimensionNumberList;

        // A negative index means the column is absent, and flatMap then passes rows through
        // untouched.
        this.dimHashIndex = rowMeta.getFieldIndex("dimhash", false);
        this.collectStatusIndex = rowMeta.getFieldIndex("collectstatus");
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        // 数据行含维度散列字段时才处理
        if (dimHashIndex >= 0) {
            // 维度散列为空时才计算
            String dimHash = rowX.getString(dimHashIndex);

            if (StringUtils.isBlank(dimHash)) {
                // 额外写出一条当前行的副本：填入计算出的维度散列，归集状态置为 FLAG_DIM_HASH_CHANGED
                RowX copyRowX = rowX.copy();
                // 计算维度散列
                dimHash = AnalysisModelHashUtil.calculateDimHash(rowMeta, rowX, modelHashDimensionNumberList);
                copyRowX.set(dimHashIndex, dimHash);
                copyRowX.set(collectStatusIndex, FLAG_DIM_HASH_CHANGED);
                collector.collect(copyRowX);
                // 原输入数据填入维度散列
                rowX.set(dimHashIndex, dimHash);
            }
        }
        // 原输入数据写出
        collector.collect(rowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
