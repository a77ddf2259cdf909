/*
 * Saves exactly one index model while holding a model lock. onAddValidators registers the save
 * validator, keyed by the bill entity name. beforeExecuteOperationTransaction wraps the single
 * entity and takes the LOCK_SAVE_MODEL lock. afterExecuteOperationTransaction applies the table
 * changes and releases the lock. The indexModel field carries the wrapped model from the before
 * step to the after step and to rollbackOperation, which also releases the lock.
 */
package kd.macc.faf.fas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.macc.faf.bservice.lock.IndexModelLockType;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;

public class FAFIndexModelSaveOp extends AbstractOperationServicePlugIn {

    private IndexModelBusinessDynamic indexModel;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        FAFIndexModelSaveValidator validator = new FAFIndexModelSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Two or more entities are rejected, since the single indexModel field can hold only one
        // model and one lock.
        if(entities.length == 1){
            this.indexModel = IndexModelBusinessDynamic.create(entities[0]);
            this.indexModel.tryLock(IndexModelLockType.LOCK_SAVE_MODEL);
        } else {
            throw new KDBizException("not support save multi object.");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        // A null indexModel means no entity was wrapped in the before step, so there is nothing to
        // save or unlock.
        if(entities.length == 1 && this.indexModel != null){
            try {
                this.indexModel.saveTableChange();
            } catch (Exception exception) {
                FAFUtils.throwEx(exception);
            } finally {
                // Unlocking in finally releases the lock even when saveTableChange or the rethrow
                // fails.
                this.indexModel.unLock();
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        if (this.indexModel != null) {
            this.indexModel.unLock();
        }
    }

}
