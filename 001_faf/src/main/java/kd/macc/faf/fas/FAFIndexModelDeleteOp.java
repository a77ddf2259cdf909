/*
 * Before the delete transaction runs, loads each entity that passed validation as an index model
 * by its primary key. It then deletes that model's metadata through IndexModelMetaDesigner. A
 * failure on any entity is logged and rethrown as KDBizException, which ends the loop at that
 * entity.
 */
package kd.macc.faf.fas;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.designer.model.IndexModelMetaDesigner;

public class FAFIndexModelDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for(ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            try {
                IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(extendedDataEntity.getBillPkId());
                IndexModelMetaDesigner.create(dynamic).delete();
            } catch (Exception ex) {
                LogFactory.getLog(FAFIndexModelDeleteOp.class).error("[faf]op delete index model", ex);
                // Only the message is passed on in the new exception; the full stack trace is kept
                // in the log entry written just above.
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
