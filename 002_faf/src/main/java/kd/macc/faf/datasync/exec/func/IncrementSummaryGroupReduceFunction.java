/*
 * Looks up stored rows for each group by its dimhash values. The group's hashes are gathered into
 * sets, and each set is queried against the model's entity together with the summary's period
 * filter. Every result row is emitted with an added summaryid field fixed at "0". The result row
 * meta is the source row meta unchanged.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasync.exec.data.DataExecSummary;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

public class IncrementSummaryGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 5474367587159907253L;

    private final int index_hash;
    private final DataExecSummary syncSummary;

    public IncrementSummaryGroupReduceFunction(RowMeta rowMeta, DataExecSummary syncSummary) {
        setSourceRowMeta(rowMeta);
        this.syncSummary = syncSummary;
        index_hash = rowMeta.getFieldIndex("dimhash", true);
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        Set<String> hashValSet = new HashSet<>();
        // Only the first set is seeded with a blank string, so it is never empty and the final
        // query runs even for an empty group; sets started after a flush do not get this entry.
        hashValSet.add(" ");
        for (RowX rowX : iter) {
            hashValSet.add(rowX.getString(index_hash));
            // Flushes once the set holds 5001 entries, which caps the size of the IN list in each
            // query at that count.
            if (hashValSet.size() > 5000) {
                queryDataSet(collector, hashValSet);
                hashValSet = new HashSet<>();
            }
        }
        if (!hashValSet.isEmpty()) {
            queryDataSet(collector, hashValSet);
            hashValSet.clear();
        }
    }

    private void queryDataSet(Collector collector, Set<String> hashValSet) {
        DataSyncModel model = syncSummary.getModel();
        String entitynumber = model.getEntitynumber();
        String selectFields = model.getSelectFields();

        QFilter qFilter = new QFilter("dimhash", "in", hashValSet)
                .and(syncSummary.getPeriodQFilter(true));
        // The dataset is closed when the loop ends or throws, after its rows have been handed to
        // the collector one by one.
        try(DataSet dataSet = ORM.create().queryDataSet("algox-increment-summary", entitynumber, selectFields, qFilter.toArray())) {
            DataSet addField = dataSet.addField("0", "summaryid");
            for (Row row : addField) {
                AbstractRow row1 = (AbstractRow) row;
                collector.collect(new RowX(row1.values()));
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
