/*
 * Form plugin for an analysis model's data table that handles the "droptable" and "createtable"
 * operations. Drop first requires a saved, unchanged model. It then lets `ModelBusinessDynamic`
 * cancel the drop, or ask for confirmation when data exists. If nothing cancelled it, a realtime
 * job running `AnalysisModelDroptableTask` is dispatched, and that job's close returns through
 * "droptabletaskcallback" to `taskCallBack`. Create opens the table config form unless a table
 * already exists, and a "success" reply on "actionid_pa_tableconfig" refreshes the view and
 * reports the new table name.
 */
package kd.macc.faf.system;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.macc.faf.absplugin.AbstractTaskCallBackPlugin;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

/**
 * @description 分析模型数据表操作插件
 */
public class FAFAnalysisModelOperationPlugin extends AbstractTaskCallBackPlugin {

    private static final Log logger = LogFactory.getLog(FAFAnalysisModelOperationPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("droptable".equals(operate.getOperateKey())) {
            if (!valid()) {
                args.setCancel(true);
                return;
            }
            Object sourceName = operate.getParameter().get("sourceName");
            // This check runs only when sourceName is not "MessageCallBackType"; when it is, the
            // checks are skipped and the drop goes straight to dispatch.
            if (!"MessageCallBackType".equals(sourceName)) {
                try {
                    ModelBusinessDynamic dynamic = ModelBusinessDynamic
                            .create(this.getModel().getDataEntity(true));
                    // The model itself may refuse the drop; in that case the operation is
                    // cancelled without a message from this plugin.
                    if (dynamic.cancelDeleteTable()) {
                        args.setCancel(true);
                        return;
                    }
                    // With existing data, the confirm dialog replaces the operation, which is
                    // cancelled here, so no job is dispatched on this pass.
                    if (dynamic.exsitData()) {
                        operate.getOption().removeVariable("ishasright");
                        this.getView().showConfirm(
                                ResManager.loadKDString("删除数据表同时会删除已同步数据且无法恢复，请确认是否删除？",
                                        "FAFAnalysisModelOperationPlugin_1", "macc-faf-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                                new ConfirmCallBackListener("contentChange", operate));
                        args.setCancel(true);
                    }
                } catch (Exception ex) {
                    args.setCancel(true);
                    logger.error("[faf]plugin,droptable", ex);
                    this.getView().showErrorNotification(ex.getMessage());
                }
            }
            // The job is dispatched only when no earlier step cancelled the operation, for example
            // a model without data, or a call that skipped the checks.
            if (!args.isCancel()) {
                dispatchDroptable(this.getModel().getDataEntity());
            }
        } else if ("createtable".equals(operate.getOperateKey())) {
            // A non-blank `tablenumberview` is taken to mean the table already exists.
            if (StringUtils.isNotBlank((Object) this.getModel().getValue("tablenumberview"))) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("数据表已创建。", "FAFAnalysisModelOperationPlugin_6",
                                "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                showCreateTable();
            }

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        if (StringUtils.equals(key, "droptabletaskcallback")) {
            taskCallBack(e);
        } else if (StringUtils.equals(key, "actionid_pa_tableconfig")) {
            // Only the return value "success" from the table config form triggers a refresh and
            // the success message.
            if (Objects.equals("success", e.getReturnData())) {
                this.getView().invokeOperation("refresh");
                this.getView()
                        .showSuccessNotification(String.format(ResManager.loadKDString("数据表“%s”创建成功。",
                                        "FAFAnalysisModelOperationPlugin_7", "macc-faf-formplugin", new Object[0]),
                                this.getModel().getValue("tablenameview")));
            }
        }
    }

    private boolean valid() {
        // An id of 0 means the model has not been saved yet.
        Long id = (Long) this.getModel().getValue("id");
        if (id == 0L) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先保存分析模型。", "FAFAnalysisModelOperationPlugin_8", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        // Unsaved edits also block the operation, so the drop or create works on the stored model.
        if (this.getModel().getDataChanged()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("页面配置有改动，请先保存分析模型。", "FAFAnalysisModelOperationPlugin_9",
                            "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void showCreateTable() {
        if (valid()) {
            String modelPkId = String.valueOf(this.getModel().getValue("id"));
            String tablenumber = (String) this.getModel().getValue("number");
            // The table name is taken from the zh_CN value of the localized name only.
            String tablename = ((OrmLocaleValue) this.getModel().getValue("name")).get("zh_CN");
            FAFTableconfigFormPlugin.openBy(this, modelPkId, tablenumber, tablename);
        }
    }

    private void dispatchDroptable(DynamicObject dataEntity) {
        try {
            JobInfo jobInfo = new JobInfo();
            // The job runs with the current language, user and organization from the request
            // context.
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("faf");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("model-droptabletask job");
            // A random UUID is used as the job id and logged, so that the run can be traced in the
            // logs.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("AnalysisModelDroptableTask.dispatchDroptable JobId:{}",
                    jobId);
            jobInfo.setTaskClassname(AnalysisModelDroptableTask.class.getName());
            Map<String, Object> params = new HashMap<>();
            // The page id and the model's primary key are the only parameters the task receives.
            params.put("pageId", this.getPageCache().getPageId());
            params.put("modelId", dataEntity.getPkValue());
            jobInfo.setParams(params);

            CloseCallBack closeCallBack = new CloseCallBack(this, "droptabletaskcallback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("删除数据表异步任务", "FAFAnalysisModelOperationPlugin_2",
                    "macc-faf-formplugin", new Object[0]));
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The job can be neither sent to the background nor stopped, so the user waits for it
            // to finish.
            jobFormInfo.setCanBackground(false);
            jobFormInfo.setCanStop(false);
            JobForm.dispatch(jobFormInfo, getView());
        } catch (Exception ex) {
            logger.error("dispatchDroptable error", ex);
            // Any dispatch failure is rethrown as a business exception with error code "0" and the
            // original message.
            throw new KDBizException(new ErrorCode("0", ex.getMessage()), new Object[0]);
        }
    }

}
