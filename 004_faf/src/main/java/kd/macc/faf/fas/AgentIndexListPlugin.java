/*
 * Handles the synvector list operation for agent index records. The selected keys are loaded,
 * checked and pushed to a vector store through AgentIndexVectorProcessor, and each record is
 * stamped with the outcome. beforeDoOperation drives synSchemaVector, which first makes sure the
 * agent parameter record holds a vector schema number, creating one through createVectorSchema
 * when it is empty. A false result cancels the operation; a true result only reports that syncing
 * has started.
 */
package kd.macc.faf.fas;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.vector.dto.CreateSchemaResult;
import kd.macc.faf.vector.processor.AgentIndexVectorProcessor;

public class AgentIndexListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(AgentIndexListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        // Any exception from the sync path, including a KDBizException rethrown by
        // synSchemaVector, is handed to PluginExceptionHelper.throwKDBizException.
        final String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        try {
            // 同步指标向量
            if ("synvector".equals(operateKey)) {
                Object[] pkValues = args.getListSelectedData().getPrimaryKeyValues();
                boolean synSuccess = synSchemaVector(pkValues);
                if (synSuccess) {
                    view.showSuccessNotification(ResManager.loadKDString("指标信息开始同步。", "AgentIndexListPlugin_0", "macc-faf-formplugin",
                            new Object[0]));
                } else {
                    args.setCancel(true);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    private boolean synSchemaVector(Object[] pkValues) {
        boolean result = false;
        try {
            String field = "id,name,enable,synstatus,syndatetime,modifytime,entryentity.deriveindexname";
            // The in filter over the selected keys loads only the fields that are read or written
            // below, so validation and status stamping work on these partial records.
            QFilter qFilter = new QFilter("id", "in", pkValues);
            DynamicObject[] agentIndexs = BusinessDataServiceHelper.load("faf_agentindex", field, qFilter.toArray());
            DynamicObject agentParamDy = AgentIndexVectorProcessor.getAgentParam();
            if (agentParamDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("指标向量库预置数据不存在。", "AgentIndexListPlugin_4",
                        "macc-faf-formplugin", new Object[0]));
                return false;
            }
            String vectorSchemaNumber = agentParamDy.getString("indexvectornumber");
            // existRepo tells synData whether the schema already existed; it becomes false only
            // when this call has just created a new schema.
            boolean existRepo = true;
            if (StringUtils.isEmpty(vectorSchemaNumber)) {
                vectorSchemaNumber = createVectorSchema(agentParamDy);
                if (StringUtils.isEmpty(vectorSchemaNumber)) {
                    return false;
                }
                existRepo = false;
            }
            
            // One disabled record (enable "0") aborts the whole batch before any data is synced or
            // any status is written.
            for (DynamicObject dynamicObject : agentIndexs) {
                String enable = dynamicObject.getString("enable");
                if ("0".equals(enable)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择状态为可用的指标。", "AgentIndexListPlugin_2",
                            "macc-faf-formplugin", new Object[0]));
                    return false;
                }
            }
            
            AgentIndexVectorProcessor vectorProcessor = new AgentIndexVectorProcessor();
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("existRepo", existRepo);
            result = vectorProcessor.synData(agentIndexs, paramMap);
            Date date = new Date();
            // 修改同步状态失败状态
            String synstatus = "D";
            if (result) {
                synstatus = "B";
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("指标信息同步向量失败。", "AgentIndexListPlugin_3",
                        "macc-faf-formplugin", new Object[0]));
            }
            for (DynamicObject indexDy : agentIndexs) {
                indexDy.set("synstatus", synstatus);
                indexDy.set("syndatetime", date);
                indexDy.set("modifytime", date);
            }
            SaveServiceHelper.update(agentIndexs);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error("syn index data error", e);
            this.getView().showTipNotification(ResManager.loadKDString("指标信息同步向量失败。", "AgentIndexListPlugin_3",
                    "macc-faf-formplugin", new Object[0]));
        }
        return result;
    }

    /**
     * Asks the processor to create a schema from the parameter record and returns its number. When
     * none comes back, it shows a tip and returns an empty string, which synSchemaVector treats as
     * failure.
     */
    private String createVectorSchema(DynamicObject agentParamDy) {
        AgentIndexVectorProcessor vectorProcessor = new AgentIndexVectorProcessor();
        CreateSchemaResult createSchemaResult = vectorProcessor.createSchema(agentParamDy);
        String schemaNumber = createSchemaResult.getSchemaNumber();
        if (StringUtils.isEmpty(schemaNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("指标向量库创建失败。", "AgentIndexListPlugin_1",
                    "macc-faf-formplugin", new Object[0]));
            return "";
        }
        return schemaNumber;
    }

}
