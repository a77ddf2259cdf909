/*
 * Runs an index calculation as a distributed AlgoX job. The subclass builds a DataSetX, the helper
 * _link column is dropped, and for requests from "qing" the dimension ids are mapped to names. The
 * result is written to a cache output, the shared job session is committed with the timeout in
 * seconds, and the row meta and cache id are returned. Timeouts become a business error that
 * states the limit; other failures report the cause's message.
 */
package kd.macc.faf.fas.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.func.FAFIdToNameMapFunction;
import kd.macc.faf.fas.index.model.FAFIndex;

@SuppressWarnings("deprecation")
public abstract class FAFAlgoxBaseService extends FAFCalcBaseService {

    /**
     * Created on first use by getSession and reused afterwards by both execute and commit(int) of
     * this instance.
     */
    private JobSession session;

    /**
     * calculate index data
     *
     * @param context comparison context
     * @return return pure data
     */
    public abstract DataSetX calculate(IComparison context);

    public JobSession getSession() {
        if (session == null) {
            session = AlgoX.createSession("pa.fas.calculate.index", ResManager.loadKDString("指标管理.计算任务", "FAFAlgoxBaseService_0", "macc-faf-business"));
        }
        return session;
    }

    @Override
    protected Map<String, Object> execute(FAFIndex fasIndex, int timeout) {
        try {
            DataSetX dataSetX = removeLinkRow(calculate(fasIndex));
            if (dataSetX == null) {
                return null;
            }
            if ("qing".equals(fasIndex.getRequestSource())) {
                Map<String, Map<Object, String>> namesMap = loadDimensionNames(fasIndex);
                dataSetX = dataSetX.map(new FAFIdToNameMapFunction(dataSetX.getRowMeta(), fasIndex.getOrgNumber(), namesMap));
            }
            DataSetCacheOutput dataSetCacheOutput = new DataSetCacheOutput(dataSetX.getRowMeta(), getCacheHint(fasIndex));
            // The cache output is declared first, then the commit waits up to timeout seconds for
            // the job, so its id is read only after the commit.
            dataSetX.output(dataSetCacheOutput);
            getSession().commit(timeout, TimeUnit.SECONDS);
            return buildResult(fasIndex, dataSetX.getRowMeta(), dataSetCacheOutput.getId());
        } catch (RunningTimeoutException rex) {
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal.timeout", String.format(ResManager.loadKDString("执行本次计算任务超时。（限时 ：%s s）", "FAFAlgoxBaseService_1", "macc-faf-business"), timeout)));
        } catch (Exception ex) {
            logger.info("calculate index erro", ex);
            // Reports the wrapped cause's message when there is one, otherwise the exception's own
            // message.
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal.algo", ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
        }
    }

    protected DataSetX removeLinkRow(DataSetX result) {
        //Remove the temporary field _link to link the index layer
        if (result == null) {
            return result;
        }
        if (result.getRowMeta().getField(_link, false) != null) {
            result = result.removeFields(new String[]{_link});
        }
        return result;
    }

    protected DataSetX addLinkRow(DataSetX result) {
        //If the current index only has one field, add a temporary field to link the index levels
        String[] fieldNames = result.getRowMeta().getFieldNames();
        // Example: a set with only "amount" becomes [_link=1, amount], with _link first, so index
        // levels can be joined on _link.
        if (fieldNames.length == 1) {
            result = result.addFields(new Field[]{new Field(_link, DataType.IntegerType)}, new Object[]{1}).select(
                    new String[]{_link, fieldNames[0]});
        }
        return result;
    }

    @Override
    public void commit(int timeout) {
        // Commits whatever jobs are queued on the shared session, waiting up to timeout seconds.
        getSession().commit(timeout, TimeUnit.SECONDS);
    }
}
