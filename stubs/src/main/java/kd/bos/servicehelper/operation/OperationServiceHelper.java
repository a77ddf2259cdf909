// Stand-in for the Kingdee Cosmic platform's OperationServiceHelper: runs an entity operation with the op plug-ins
// and validators that metadata registers on it (register), then writes the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDException;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {

    /** entity + "." + operation key -> class names of op plug-ins and validators, as metadata lists them. */
    private static final Map<String, List<String>> REGISTRY = new ConcurrentHashMap<>();

    public static void register(String entityName, String operationKey, String className) {
        REGISTRY.computeIfAbsent(entityName + "." + operationKey, k -> new ArrayList<>()).add(className);
    }

    public static void clearRegistry() {
        REGISTRY.clear();
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : REGISTRY.getOrDefault(entityName + "." + operationKey, new ArrayList<>())) {
            Object o = TypesContainer.createInstance(className);
            if (o instanceof AbstractValidator) {
                validators.add((AbstractValidator) o);
            } else {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) o;
                p.initialize(type, operationKey, option, result);
                plugIns.add(p);
            }
        }
        plugIns.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs()));
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(dataEntities);
        plugIns.forEach(p -> p.onAddValidators(addArgs));
        validators.addAll(addArgs.getValidators());

        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        for (AbstractValidator v : validators) {
            v.setDataEntities(extended);
            v.setOption(option);
            v.setOperateKey(operationKey);
            if (v.getEntityKey() == null) {
                v.setEntityKey(entityName);
            }
            ValidateResult vr = v.getValidateResult();
            try {
                v.validate();
            } catch (KDException e) {
                // a validator that throws stops the operation with its message
                if (!vr.isSuccess()) {
                    result.getValidateResult().addValidateError(vr);
                }
                return fail(result, e.getMessage());
            }
            if (!vr.isSuccess()) {
                result.getValidateResult().addValidateError(vr);
            }
        }
        if (!result.getValidateResult().isSuccess()) {
            // the refusal's message carries the validators' errors
            fail(result, null).setMessage(result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining()));
            return result;
        }

        boolean save = "save".equals(operationKey) || "submit".equals(operationKey) || "audit".equals(operationKey);
        if (save) {
            for (DynamicObject d : dataEntities) {
                if (d.getPkValue() == null || d.getLong("id") == 0L) {
                    d.setPkValue(DB.genGlobalLongId());
                }
            }
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                return fail(result, before.getCancelMessage());
            }
        }
        try (TXHandle tx = TX.required(operationKey)) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, dataEntities);
                for (AbstractOperationServicePlugIn p : plugIns) {
                    p.beginOperationTransaction(begin);
                }
                if (begin.isCancelOperation()) {
                    tx.markRollback();
                    return rollback(plugIns, operationKey, dataEntities, result, begin.getCancelMessage());
                }
                for (DynamicObject d : dataEntities) {
                    if (save) {
                        MemoryStore.get().save(entityName, d);
                    } else if ("delete".equals(operationKey)) {
                        MemoryStore.get().delete(entityName, d.getPkValue());
                    }
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, dataEntities);
                plugIns.forEach(p -> p.endOperationTransaction(end));
            } catch (KDException e) {
                tx.markRollback();
                return rollback(plugIns, operationKey, dataEntities, result, e.getMessage());
            }
        }
        for (DynamicObject d : dataEntities) {
            result.getSuccessPkIds().add(d.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, dataEntities);
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    private static OperationResult rollback(List<AbstractOperationServicePlugIn> plugIns, String operationKey,
                                            DynamicObject[] dataEntities, OperationResult result, String message) {
        RollbackOperationArgs args = new RollbackOperationArgs(operationKey, dataEntities);
        plugIns.forEach(p -> p.rollbackOperation(args));
        return fail(result, message);
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        if (message != null) {
            result.setMessage(message);
            ValidateResult vr = new ValidateResult();
            vr.addErrorInfo(new OperateErrorInfo(null, message, null));
            result.getValidateResult().addValidateError(vr);
        }
        return result;
    }
}
