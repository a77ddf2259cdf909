/*
 * Background job that deletes a list of ids from a vector schema through batchDelKnowledge. It
 * does nothing when the schema number or the id list is empty. Errors are only logged, because no
 * caller waits for the result.
 */
package kd.macc.faf.vector.processor;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.vector.VectorSchemaHelper;

public class DeleteInvalidVectorDataTask implements Runnable {

    private static final Log log = LogFactory.getLog(DeleteInvalidVectorDataTask.class);

    private String vectorSchemaNumber;
    private List<Object> dataIds;

    public DeleteInvalidVectorDataTask(String vectorSchemaNumber,List<Object> dataIds) {
        this.vectorSchemaNumber = vectorSchemaNumber;
        this.dataIds = dataIds;
    }

    @Override
    public void run() {
        if (StringUtils.isEmpty(vectorSchemaNumber) || CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        // The exception is caught here because a failure in the pool thread would otherwise go
        // unseen.
        try {
            VectorSchemaHelper.batchDelKnowledge(vectorSchemaNumber, dataIds);
        } catch (Exception e) {
            log.error("deleteInvalidVectorData error", e);
        }
    }
}
