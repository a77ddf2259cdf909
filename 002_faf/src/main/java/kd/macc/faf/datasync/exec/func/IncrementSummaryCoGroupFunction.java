/*
 * Co-groups one period's increment rows (iter1) with an existing summary row (iter2), then emits
 * the detail rows and one summary row. The summary row reuses the existing summary's id, key
 * fields and hash, or takes a new global id when there is none. Its ordinary measures start at
 * zero and add up each increment row. Each increment row is emitted with summaryid set to the
 * summary id, followed by the summary row with operationstatus 0 and collectstatus 1. Groups
 * without increment rows emit nothing.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

public class IncrementSummaryCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    /**
     * Positions of the ordinary measures that are summed into the summary row.
     */
    private final List<Integer> orginalMeasureIndexList;
    /**
     * Positions of the key fields copied onto the summary row.
     */
    private final List<Integer> fieldsIndexList;
    private final int index_collectstatus;
    private final int index_operationstatus;
    private final int index_summaryid;
    private final int index_hash;

    public IncrementSummaryCoGroupFunction(RowMeta rowMeta,
                                           List<String> fields,
                                           List<String> ordinaryMeasure) {
        setSourceRowMeta(rowMeta);

        fieldsIndexList = new ArrayList<>(fields.size());
        for (String field : fields) {
            fieldsIndexList.add(rowMeta.getFieldIndex(field));
        }

        orginalMeasureIndexList = new ArrayList<>(ordinaryMeasure.size());
        for (String field : ordinaryMeasure) {
            orginalMeasureIndexList.add(rowMeta.getFieldIndex(field));
        }

        index_collectstatus = rowMeta.getFieldIndex("collectstatus", true);
        index_operationstatus = rowMeta.getFieldIndex("operationstatus", true);
        index_summaryid = rowMeta.getFieldIndex("summaryid", true);

        resultRowMeta = getSourceRowMeta();
        // Optional column; it is copied only when the index is greater than zero.
        this.index_hash = rowMeta.getFieldIndex("dimhash", false);
    }

    @Override
    public void coGroup(Iterable<RowX> iter1, Iterable<RowX> iter2, Collector collector) {
        /* iter1 为每一期的增量数据
         * iter2 为累计汇总数据
         */

        RowX coRow = new RowX(resultRowMeta.getFieldCount());

        Iterator<RowX> iterator2 = iter2.iterator();
        // Only the first existing summary row is read.
        if (iterator2.hasNext()) {
            RowX next = iterator2.next();
            coRow.set(0, next.get(0));

            for (Integer index : fieldsIndexList) {
                coRow.set(index, next.get(index));
            }
            // Measures restart at zero rather than from the existing totals, so the summary holds
            // only this group's increments.
            for (Integer measureIndex : orginalMeasureIndexList) {
                coRow.set(measureIndex, BigDecimal.ZERO);
            }

            if (this.index_hash > 0) {
                coRow.set(this.index_hash, next.get(this.index_hash));
            }
            // summaryid on the summary row is 0 when an existing id was reused and 1 when a new id
            // was generated.
            coRow.set(index_summaryid, 0L);
        } else {
            coRow.set(0, DB.genGlobalLongId());
            for (Integer measureIndex : orginalMeasureIndexList) {
                coRow.set(measureIndex, BigDecimal.ZERO);
            }
            coRow.set(index_summaryid, 1L);
        }

        Iterator<RowX> iterator1 = iter1.iterator();
        // Key fields and hash from the first increment row overwrite those copied from the
        // existing summary.
        if (iterator1.hasNext()) {
            RowX next = iterator1.next();
            for (Integer index : fieldsIndexList) {
                coRow.set(index, next.get(index));
            }

            if (this.index_hash > 0) {
                coRow.set(this.index_hash, next.get(this.index_hash));
            }

            collectorDetailRow(collector, coRow, next);
            while (iterator1.hasNext()) {
                collectorDetailRow(collector, coRow, iterator1.next());
            }
            // The statuses are set only on the summary row, after all detail rows are emitted.
            coRow.set(index_operationstatus, 0L);
            coRow.set(index_collectstatus, 1L);
            collector.collect(coRow);
        }
    }

    /**
     * Adds this row's ordinary measures to the summary, so 10 and 5 give 15. It then points the
     * row's summaryid at the summary id in column 0 and emits the row.
     */
    private void collectorDetailRow(Collector collector, RowX coRow, RowX next) {
        for (Integer measureIndex : orginalMeasureIndexList) {
            coRow.set(measureIndex, safeGet(next, measureIndex).add(safeGet(coRow, measureIndex)));
        }
        next.set(index_summaryid, coRow.get(0));
        collector.collect(next);
    }

    //rowX 取出来一定为空为0，所以这里加一个判断
    public BigDecimal safeGet(RowX row, Integer index) {
        if (row == null) {
            return BigDecimal.ZERO;
        }

        BigDecimal val = row.getBigDecimal(index);
        if (val == null) {
            val = BigDecimal.ZERO;
        }
        return val;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
