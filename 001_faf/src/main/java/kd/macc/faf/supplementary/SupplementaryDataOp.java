package kd.macc.faf.supplementary;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.lock.LockException;
import kd.macc.faf.bservice.lock.ModelDLock;
import kd.macc.faf.bservice.lock.ModelLockType;

/**
 * 数据补录操作插件基类：操作参数带分析模型（analysismodel），事务中锁定该分析模型（删除补录数据），
 * 模型正在取数、补录等时不允许操作；事务结束后解锁
 */
public abstract class SupplementaryDataOp extends AbstractOperationServicePlugIn {

    protected OperateOption operateOption;

    private ModelDLock modelDLock;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        this.operateOption = this.getOption();
        String analysisModelIdStr = operateOption.getVariables().get("analysismodel");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.parseLong(analysisModelIdStr), "pa_analysismodel");
        ModelDLock lock = ModelDLock.create(model, ModelLockType.LOCK_SUPPLEMENTARY_DELETE);
        try {
            lock.lock();
        } catch (LockException ex) {
            throw new KDBizException(ex.getMessage());
        }
        this.modelDLock = lock;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        unlock();
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        unlock();
    }

    private void unlock() {
        if (this.modelDLock != null) {
            this.modelDLock.unlock();
            this.modelDLock = null;
        }
    }
}
