/*
 * Runs the inventory sync pipeline for one job session. It computes the source measure values for
 * the requested period. It then drops rows whose id is not positive and maps the rest through the
 * data transfers. When the schema's sync condition is configured it is applied as well. The result
 * goes to the detail output and is returned.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.List;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.func.InvMeasureValueMapFunction;
import kd.macc.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;

public class InvSyncSchemaExec extends SyncSchemaExec<InvSyncSchema> {

    private static final Log logger = LogFactory.getLog(InvSyncSchemaExec.class);

    public InvSyncSchemaExec(InvSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        DataSetX dataSetX = session.fromInput(inputs);

        logger.info("[faf] inv sync exec ");
        Set<String> sourceMeasures = schema.getSourceMeasures();
        // The measure function takes both the period id and its integer form from the params.
        DataSetX dsX = dataSetX.map(new InvMeasureValueMapFunction(dataSetX.getRowMeta(), sourceMeasures, params.getPeriodId(),
                params.getPeriodInteger()));
        List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();
        // The id filter runs after the measure mapping and before the transfers.
        DataSetX dsxOut = dsX.filter("id > 0").map(new SyncMapFunction(dsX.getRowMeta(), dataTransfers));
        DataSyncCondition dataSyncCondition = schema.getDataSyncCondition();
        if (dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }
        outToDetail(dsxOut);
        return FAFUtils.cast(dsxOut);
    }
}
