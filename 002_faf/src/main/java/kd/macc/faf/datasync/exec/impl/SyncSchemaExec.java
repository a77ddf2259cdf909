/*
 * Runs a sync schema's inputs in batches. The constructor fetches the input groups once, and
 * callers alternate hasNext and exec(JobSession) until hasNext is false. Each call takes the next
 * getBatchSize() groups from cursor pos, flattens them into one Input array, and passes it to the
 * subclass's exec(session, inputs). outToDetail writes a result set to the detail table with
 * creation stamps.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.faf.algox.XDbCustomizedOutput;
import kd.macc.faf.bservice.limit.LimitCountValidator;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.exec.Exec;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;

public abstract class SyncSchemaExec<T extends DataSyncSchema<? extends DataSource>>
        implements Exec<JobSession, DataSetX> {

    protected final T schema;
    protected final DataSyncParams params;
    protected List<List<Input>> inputs;
    protected int pos = 0;
    private Integer batchSize;

    public SyncSchemaExec(T schema, DataSyncParams params) {
        this.schema = schema;
        this.params = params;
        this.inputs = schema.getInputs(params);
    }

    public T getSchema() {
        return schema;
    }

    @Override
    public boolean hasNext() {
        return inputs != null && pos < inputs.size();
    }

    @Override
    public DataSetX exec(JobSession session) {
        if (inputs == null || inputs.isEmpty())
            return null;
        // For example, 70 groups with a batch size of 32 give groups 0–31, 32–63 and 64–69. pos
        // then reads 96, so hasNext is false.
        Input[] collect = inputs.stream().skip(pos).limit(getBatchSize()).flatMap(Collection::stream).toArray(Input[]::new);
        pos += getBatchSize();
        // A batch whose groups are all empty yields null instead of a data set, but pos has
        // already advanced.
        if (collect.length == 0)
            return null;
        return exec(session, collect);
    }

    public int getBatchSize() {
        if (batchSize == null) {
            // The size is computed on first use and cached, so every batch of this instance uses
            // the same size.
            LimitCountValidator validator = new LimitCountValidator("syncdata_input_batchsize", 128, 1, 32);
            batchSize = validator.getCount();
        }
        return batchSize;
    }

    protected abstract DataSetX exec(JobSession session, Input[] inputs);

    protected void outToDetail(DataSetX dsxOut) {
        Date date = new Date();
        // Both columns come from one Date, so createtime and createstamp agree on every row of
        // this output.
        DataSetX out = dsxOut.addFields(new Field[] {new Field("createtime", DataType.TimestampType), new Field("createstamp", DataType.LongType)}, date, date.getTime());
        out.output(new XDbCustomizedOutput(schema.buildXSQLBuilderInsertDetail(out.getRowMeta())));
    }

}
