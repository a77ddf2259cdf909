/*
 * Reduces each group to its first row and drains the rest, so grouping by a key with this function
 * collapses rows that share the key. Values are copied unchanged, so the row meta passed in must
 * describe the grouped rows' layout.
 */
package kd.macc.faf.bservice.getv.join;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class JoinTableDistinctReduceGroupFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = 5541650104893460984L;

	private final RowMeta rowMeta;

	public JoinTableDistinctReduceGroupFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public void reduce(Iterator<Row> iter, Collector collector) {
		boolean collect = false;
		while (iter.hasNext()) {
			if (!collect) {
				collect = true;
				collector.collect(((AbstractRow) iter.next()).values());
			} else {
				// The rest of the rows are still consumed so the group iterator is fully read.
				iter.next();
			}
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
}
