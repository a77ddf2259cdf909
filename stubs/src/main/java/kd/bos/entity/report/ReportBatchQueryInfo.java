// Stand-in for the Kingdee Cosmic platform's ReportBatchQueryInfo: the batch state of a report query.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;

public class ReportBatchQueryInfo implements IReportBatchQueryInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private transient List<Row> currentBatchRows = new ArrayList<>();
    private int countPerBatch = 10000;
    private int maxRowCountCached = 100000;
    private boolean largeData = true;

    @Override
    public List<Row> getCurrentBatchRows() {
        return currentBatchRows;
    }

    public void setCurrentBatchRows(List<Row> currentBatchRows) {
        this.currentBatchRows = currentBatchRows;
    }

    public int getCountPerBatch() {
        return countPerBatch;
    }

    @Override
    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }

    public int getMaxRowCountCached() {
        return maxRowCountCached;
    }

    @Override
    public void setMaxRowCountCached(int maxRowCountCached) {
        this.maxRowCountCached = maxRowCountCached;
    }

    /** Whether the rows are queried by batches; a plug-in turns it off to have the report queried in one go. */
    public boolean isLargeData() {
        return largeData;
    }

    public void setLargeData(boolean largeData) {
        this.largeData = largeData;
    }
}
