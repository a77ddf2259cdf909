package kd.macc.faf.bservice.index.exec;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.macc.faf.bservice.index.IndexValueLink;
import kd.macc.faf.bservice.system.Dimension;

/**
 * 指标计算结果（algo 数据集）转指标模型行，与 {@link IndexModelFlatMapFunction} 相同，按行拆分各值类型
 */
public class IndexModelAlgoFlatMapFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;

    private final IndexModelFlatMapFunction function;

    public IndexModelAlgoFlatMapFunction(RowMeta rowMeta, List<Dimension> dimensions, List<IndexValueLink> valueLinks) {
        this.function = new IndexModelFlatMapFunction(rowMeta, dimensions, valueLinks);
    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        while (iter.hasNext()) {
            for (Object[] values : function.toRows(((AbstractRow) iter.next()).values())) {
                collector.collect(values);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return function.getResultRowMeta();
    }
}
