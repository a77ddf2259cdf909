/*
 * Within each group, passes the first row through unchanged and zeroes measure fields on every
 * later row before collecting it. Transfers at entry level 0 are always zeroed on later rows. When
 * the maximum entry level is 2, level 1 transfers are zeroed only on rows whose _entryid_dim value
 * already appeared earlier in the group.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

public class MultiEntryClearMapFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -6528044827391422282L;
    private final RowMeta resultRowMeta;
    private final List<DataSyncTransfer> dataTransfers;
    private final int entryIdIndex;
    private final int maxLevel;

    public MultiEntryClearMapFunction(RowMeta rowMeta, List<DataSyncTransfer> dataTransfers) {
        this.resultRowMeta = rowMeta;
        this.dataTransfers = dataTransfers;
        if (!dataTransfers.isEmpty()) {
            // The maximum level is read from the first transfer alone; with no transfers it is 0,
            // the loop below has nothing to zero and later rows pass through unchanged.
            this.maxLevel = dataTransfers.get(0).getMaxEntryLevel();
        } else {
            this.maxLevel = 0;
        }
        this.entryIdIndex = rowMeta.getFieldIndex("_entryid_dim");
        // Level 2 handling reads the entry id of every row, so a missing field fails at
        // construction rather than row by row.
        if (maxLevel == 2 && entryIdIndex == -1) {
            throw new KDBizException("multi entry clear, entryid Index not exist.");
        }
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        Set<Long> entityIdSet = new HashSet<>();
        if (iterator.hasNext()) {
            RowX next = iterator.next();
            if (maxLevel == 2) {
                entityIdSet.add(next.getLong(entryIdIndex));
            }
            collector.collect(next);
        }
        while (iterator.hasNext()) {
            RowX next = iterator.next();
            // Set.add returns false for a repeat, so for entry ids 7, 8, 7 only the third row has
            // its level 1 fields zeroed, while both later rows get their level 0 fields zeroed.
            boolean entryIdSeen = maxLevel == 2 && !entityIdSet.add(next.getLong(entryIdIndex));

            for (DataSyncTransfer syncTransfer : dataTransfers) {
                int entryLevel = syncTransfer.getEntryLevel();
                if (entryLevel == 0) {
                    next.set(syncTransfer.getSourceFieldNameIndex(), BigDecimal.ZERO);
                }
                if (maxLevel == 2 && entryLevel == 1) {
                    if (entryIdSeen) {
                        // 一级分录
                        next.set(syncTransfer.getSourceFieldNameIndex(), BigDecimal.ZERO);
                    }
                }
            }
            collector.collect(next);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
