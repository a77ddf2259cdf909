/*
 * Save operation for an analysis system that takes exactly one record per save. Before the
 * transaction it cancels batch saves and sets a fresh interaction context. Inside the transaction
 * it either builds the system from the default template or, for a new record that is not imported,
 * presets default dimensions and measures. Afterwards, for template saves, it writes the new
 * system id into the context's custom show parameters. The option variables bytemplate and
 * exlImport choose the path, and both default to "false".
 */
package kd.macc.faf.system.opplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.faf.helper.FAFSaveServiceHelper;
import kd.macc.faf.system.validate.FAFAnalysisSystemSaveValidator;

public class FAFAnalysisSystemSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FAFSaveServiceHelper.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is given the entity name of the object being saved, so its checks run
        // against that entity.
        String entityKey = billEntityType.getName();
        FAFAnalysisSystemSaveValidator validator = new FAFAnalysisSystemSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // A save with zero entities is cancelled, as is a save with two or more.
        if (dataEntities.length != 1) {
            e.setCancelMessage(ResManager.loadKDString("分析体系不支持批量保存。",
                    "FAFAnalysisSystemSaveOp_0", "macc-faf-opplugin", new Object[0]));
            e.setCancel(true);
        } else {

            // This fresh context is the one whose custom show parameters
            // afterExecuteOperationTransaction fills.
            getOperationResult().setInteractionContext(new InteractionContext());
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 如果是使用模板新增，按默认模板生成
        for (DynamicObject dataEntity : dataEntities) {
            String bytempalte = (String) getOption().getVariableValue("bytemplate", "false");

            if ("true".equals(bytempalte)) {
                try {
                    FAFSaveServiceHelper.newFrameworkByTemplate(dataEntity, "defaulttempalte");
                } catch (KDBizException ex) {
                    LogFactory.getLog(FAFAnalysisSystemSaveOp.class).error("[faf]op,system", ex);
                    e.setCancelOperation(true);
                    // After logging, the operation is flagged as cancelled and the exception is
                    // rethrown, so it propagates out of the transaction step.
                    throw ex;
                }
            }
            // 非导入的新建分析体系，预置默认维度和度量
            else{
                String isImport = (String) getOption().getVariableValue("exlImport", "false");
                // Only the exact string "false" allows presetting, and that is also the default
                // when exlImport is unset, so imported saves skip this step.
                if ("false".equals(isImport)) {
                    boolean fromDatabase = (boolean) dataEntity.getDataEntityState().getFromDatabase();
                    // getFromDatabase is false only for a record not yet loaded from the database,
                    // so re-saving an existing system does not preset again.
                    if (!fromDatabase) {
                        FAFAnasystemSettingHelper.presetDefaultDimAndMeasureUnderCurrentAnaSystem((Long) dataEntity.getPkValue());
                    }

                }
            }

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            String bytempalte = (String) getOption().getVariableValue("bytemplate", "false");
            if ("true".equals(bytempalte)) {
                // Because one entity per save is enforced earlier, the map receives a single
                // systemId.
                Map<String, String> cusP = getOperationResult().getInteractionContext().getCustShowParameter();
                cusP.put("createTabelFlag", "true");
                cusP.put("systemId", String.valueOf(dataEntity.getPkValue()));
            }
        }

    }
}
