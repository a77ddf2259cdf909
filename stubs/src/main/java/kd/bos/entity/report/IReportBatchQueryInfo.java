// Stand-in for the Kingdee Cosmic platform's IReportBatchQueryInfo: how a report is queried by batches (rows per batch,
// rows cached) and the rows of the batch being queried.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {

    List<Row> getCurrentBatchRows();

    void setCountPerBatch(int countPerBatch);

    void setMaxRowCountCached(int maxRowCountCached);
}
