/*
 * Recalculates the computed measures of an analysis model for chosen orgs and periods. The work
 * runs in the background while a progress bar polls its status. Clicking "recalc" builds a
 * FormParam snapshot, validates it and checks that the periods are open. It then stores a new
 * global task id in the page cache, switches the view to its running layout and submits
 * FAFRecalcMeasureTask. The task and onProgress share state only through the distributed cache
 * entry "FAF|" plus the task id. That entry holds a percent string, "recalcSuccess", or text that
 * onProgress treats as an error when it starts with "error:". The F7 handlers enforce the
 * selection order: analysis system first, then model, then orgs and periods.
 */
package kd.macc.faf.dataextract.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.bservice.lock.ModelDLock;
import kd.macc.faf.bservice.lock.ModelLockType;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.exec.AlgoXRecalculateExecutor;
import kd.macc.faf.datasync.exec.data.DataRecalculateParam;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.util.ValidatorTipsUtil;

/**
 * One instance serves as the before-F7 listener for four basedata fields and as the progress
 * listener for the bar.
 */
public class FAFRecalcMeasureFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(FAFRecalcMeasureFormPlugin.class);

    /**
     * This cache is handed to the background task through its constructor. It is the only channel
     * that carries progress from the worker to the polling UI.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    /**
     * staticUrl is shown once a run ends, whether it succeeded or failed; gifUrl is shown while
     * the run is in progress.
     */
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

    //控件标识
    private static final String FILTER_FLEXPANEL = "filter_flexpanel";
    private static final String BUTTON_CLOSE = "close";
    private static final String BUTTON_RECALC = "recalc";
    private static final String PARAMETERFLEX = "parameterflex";
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BUTTON_CLOSE, BUTTON_RECALC);

        // All four pickers report to the same beforeF7Select, which dispatches on the control key.
        BasedataEdit anaSystem = this.getControl("analysis_system");
        anaSystem.addBeforeF7SelectListener(this);

        BasedataEdit analysisModel = this.getControl("analysismodel");
        analysisModel.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit accountPeriod = this.getControl(KEY_ACCOUNT_PERIOD);
        accountPeriod.addBeforeF7SelectListener(this);

        // onProgress is called repeatedly while the bar runs. The bar is started in
        // startProgressBar and stopped once a final status appears in the cache.
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = getModel();
        switch (key) {
            case BUTTON_CLOSE:
                // Close returns to the parameter panel, hides the progress panel and clears the
                // status text so the next run starts blank.
                this.getView().setVisible(Boolean.TRUE, PARAMETERFLEX);
                this.getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL);
                model.setValue("statusinfo", "");
                break;
            case BUTTON_RECALC:
                // FormParam loads the system and model records when the button is clicked, so
                // validation sees the current selections.
                FormParam formParam = FormParam.get(this.getModel());
                // 参数校验
                if (!formParam.verifyParam(this.getView())) {
                    // The failing check has already shown its own tip, so nothing is started.
                    return;
                }
                // 执行重算
                recalcMeasure(formParam);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        switch (key) {
            case "analysismodel":
                Long anaSystemId = (Long) model.getValue("analysis_system_id");
                // A null or 0 id means no analysis system has been chosen yet.
                if (anaSystemId == null || anaSystemId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFRecalcMeasureFormPlugin_1", "macc-faf-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    List<QFilter> qFilterList = new ArrayList<>(1);
                    QFilter filter = new QFilter("analysis_system", "=", anaSystemId);
                    // Only models of the chosen system whose tablenumber is not a single blank are
                    // offered.
                    filter.and(new QFilter("tablenumber", "!=", " "));
                    qFilterList.add(filter);
                    ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Replaces the whole list filter parameter and sorts the models newest first
                    // by createtime.
                    param.setListFilterParameter(new ListFilterParameter(qFilterList, "createtime desc"));
                }
                break;
            case "org":
            case KEY_ACCOUNT_PERIOD:
                // Both the org picker and the period picker require a system and a model. Each
                // verify method shows its own tip when its check fails.
                FormParam formParam = FormParam.get(this.getModel());
                // 校验分析系统
                if (!formParam.verifyAnaSystem(this.getView())) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 校验分析模型
                if (!formParam.verifyAnaModel(this.getView())) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //机构权限控制
                if ("org".equals(key)) {
                    // Permission is checked for "pa_dataextracting" under the form's app id. When
                    // the user has permission for all orgs, no filter is added.
                    OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("pa_dataextracting", this.getView().getFormShowParameter().getAppId());
                    if (!permOrgResult.hasAllOrgPerm()) {
                        QFilter orgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                        listFilterParameter.setFilter(orgIdFilter);
                    }
                } else {
                    // 按分析模型必需的时间维度的期间类型过滤
                    Long modelId = (Long) this.getModel().getValue("analysismodel_id");
                    DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
                    // The group of the model's required time dimension is used as the period type
                    // id. Only periods of that type are offered.
                    Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
                    QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
                    listFilterParameter.setFilter(periodTypeFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        if (StringUtils.equals("analysis_system", key)) {
            // Clearing the model triggers propertyChanged again for "analysismodel", and that
            // branch returns early because the id is now empty.
            model.setValue("analysismodel", null);//修改分析体系清除分析模型
        }
        if (StringUtils.equals("analysismodel", key)) {
            Long modelId = (Long) this.getModel().getValue("analysismodel_id");
            // When the model was cleared, the selected periods are kept. Only choosing an actual
            // model resets them, because the period filter depends on the model.
            if (modelId == null || modelId == 0) {
                return;
            }
            model.setValue(KEY_ACCOUNT_PERIOD, null);//修改分析模型清除期间
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        IFormView view = this.getView();
        ProgressBar bar = this.getControl("progressbarap");
        // recalcMeasure stores this id. Which branch runs below depends on the cache value under
        // that key, and an empty value changes nothing.
        String taskId = this.getPageCache().get("syncTaskId");
        String cacheStatusStr = cache.get("FAF|" + taskId);
        if ("recalcSuccess".equals(cacheStatusStr)) {
            progressEvent.setProgress(100);
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE);
            this.getModel().setValue("statusinfo", ResManager.loadKDString("计算型度量已重算完成。", "FAFRecalcMeasureFormPlugin_3", "macc-faf-formplugin"));
            bar.stop();
            // The success entry is removed once it has been shown.
            cache.remove("FAF|" + taskId);
        } else if (StringUtils.isNotEmpty(cacheStatusStr) && cacheStatusStr.startsWith("error:")) {
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE);
            // The whole cache text, including its "error:" prefix, is inserted into the message.
            this.getModel().setValue("statusinfo", String.format(ResManager.loadKDString("计算型度量重算时发生错误：%s。", "FAFRecalcMeasureFormPlugin_4", "macc-faf-formplugin"), cacheStatusStr));
            bar.stop();
        } else if (StringUtils.isNotEmpty(cacheStatusStr)) {
            float percent = 0.0f;
            try {
                // Text that cannot be parsed leaves percent at 0.
                percent = Float.parseFloat(cacheStatusStr);
            } catch (Exception ignored) {
            }
            // Values of 100 or more are not forwarded, so only the success branch sets 100. For
            // example, "75" moves the bar to 75.
            if ((double) percent < 100.0) {
                progressEvent.setProgress((int) percent);
            }
            // The close button becomes visible even while the run is still going.
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE);
        }
    }

    private void init() {
        this.getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL, "progressbarap");
    }

    private void recalcMeasure(FormParam formParam) {
        List<Long> orgIdList = new ArrayList<>(formParam.orgIds);
        List<Long> periodIdList = new ArrayList<>(formParam.periodIds);

        // 检查期间状态，不是关闭状态才能重算
        if (PeriodServiceHelper.checkPeriodOrgList(formParam.anaModelId, orgIdList, periodIdList, true)) {
            // Each run gets a new global id. Storing it in the page cache lets later onProgress
            // calls on this page find the same cache key.
            Long syncTaskId = DB.genGlobalLongId();
            this.getPageCache().put("syncTaskId", syncTaskId.toString());
            changeViewToInitialStart();
            this.getModel().setValue("statusinfo", ResManager.loadKDString("正在重算中...", "FAFRecalcMeasureFormPlugin_5", "macc-faf-formplugin"));
            // The task keeps the FormParam built on this click. Later edits build new FormParam
            // objects and do not reach the running task.
            ThreadPools.executeOnceIncludeRequestContext("FAFAnalysisModelMakeDataFormPlugin", new FAFRecalcMeasureTask(syncTaskId, cache, formParam));
            // The progress bar restarts at 0 after the task has been submitted.
            startProgressBar();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("期间已关闭，不允许重算。", "FAFRecalcMeasureFormPlugin_6", "macc-faf-formplugin"));
        }

    }

    private void changeViewToInitialStart() {
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, PARAMETERFLEX);
        view.setVisible(Boolean.TRUE, "progressbarap", FILTER_FLEXPANEL);
        changeImage("imageap", gifUrl);
    }

    private void startProgressBar() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    private void changeImage(String imageAp, String imageUrl) {
        // Sets the control's "imageKey" metadata to the given URL, which swaps the picture shown
        // in that control.
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        this.getView().updateControlMetadata(imageAp, data);
    }

    /**
     * Recalculates each selected period while holding a model lock, and writes its progress,
     * success or error to the shared cache entry.
     */
    private static class FAFRecalcMeasureTask implements Runnable {
        private static final Log logger = LogFactory.getLog(FAFRecalcMeasureTask.class);
        private Long syncTaskId;
        private DistributeCache cache;
        private FormParam formParam;

        public FAFRecalcMeasureTask(Long syncTaskId, DistributeCache cache, FormParam formParam) {
            this.syncTaskId = syncTaskId;
            this.cache = cache;
            this.formParam = formParam;
        }

        @Override
        public void run() {
            try {
                // Takes a LOCK_UPDATE_MODEL_HASHDIM lock on the model's dynamic object. The
                // finally block unlocks it whether all periods finish or one throws.
                ModelDLock modelDLock = ModelDLock.create(formParam.modelBusinessDynamic.getDynamic(), ModelLockType.LOCK_UPDATE_MODEL_HASHDIM);
                try {
                    modelDLock.lock();

                    List<Long> periodIds = new ArrayList<>(formParam.periodIds);
                    // Periods are processed in ascending id order.
                    Collections.sort(periodIds);
                    int periodCount = periodIds.size();
                    for (int i = 0; i < periodCount; i++) {
                        // The value written is the share of periods done before this one. With 4
                        // periods the cache reads 0, 25, 50 and 75, and then "recalcSuccess" after
                        // the loop. With no periods, the loop is skipped and success is written at
                        // once.
                        int percent = i * 100 / periodCount;
                        cache.put("FAF|" + syncTaskId, String.valueOf(percent));
                        // 逐期间重算
                        DataRecalculateParam param = new DataRecalculateParam();
                        // Each period is recalculated for the full set of selected orgs.
                        param.getOrgIdSet().addAll(formParam.orgIds);
                        param.setPeriodId(periodIds.get(i));
                        AlgoXRecalculateExecutor executor = new AlgoXRecalculateExecutor(formParam.analysisModel, param);
                        JobSession jobSession = executor.exec();
                        if (jobSession != null) {
                            // The commit waits up to one day. A null session means there is
                            // nothing to commit for that period.
                            jobSession.commit(1, TimeUnit.DAYS);
                        }
                    }
                    cache.put("FAF|" + syncTaskId, "recalcSuccess");
                } finally {
                    modelDLock.unlock();
                }
            } catch (Exception e) {
                logger.error("recalc measure error", e);
                // An exception from any period stops the remaining periods. Its message is written
                // under the same task id so onProgress can show it.
                FAFDataSyncUtil.updateCacheErrorMessage(cache, syncTaskId, e.getMessage());
            }
        }
    }

    /**
     * Snapshot of the form's selections, with the system and model records loaded. Each verify
     * method shows a tip and returns false when its check fails.
     */
    private static class FormParam {
        private Long anaSystemId;
        private DynamicObject analysisSystem;

        private Long anaModelId;
        private DynamicObject analysisModel;
        private ModelBusinessDynamic modelBusinessDynamic;

        private Set<Long> orgIds;
        private Set<Long> periodIds;

        public static FormParam get(IDataModel model) {
            FormParam formParam = new FormParam();
            formParam.anaSystemId = (Long) model.getValue("analysis_system_id");
            // A null id leaves the record null, and verifyAnaSystem then reports the missing
            // system.
            if (formParam.anaSystemId != null) {
                formParam.analysisSystem = BusinessDataServiceHelper.loadSingleFromCache(formParam.anaSystemId, "pa_anasystemsetting");
            }
            formParam.anaModelId = (Long) model.getValue("analysismodel_id");
            if (formParam.anaModelId != null) {
                formParam.analysisModel = BusinessDataServiceHelper.loadSingleFromCache(formParam.anaModelId, "pa_analysismodel");
                // modelBusinessDynamic exists only when a model was chosen. The task needs it for
                // the model lock.
                formParam.modelBusinessDynamic = ModelBusinessDynamic.create(formParam.analysisModel);
            }
            MulBasedataDynamicObjectCollection orgDyCol = (MulBasedataDynamicObjectCollection) model.getValue("org");
            // The ids come from fbasedataid_id on each selected row. Duplicates collapse in the
            // set, and an empty selection gives an empty set.
            formParam.orgIds = orgDyCol.stream().map(dy -> (Long) dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
            MulBasedataDynamicObjectCollection acPeriodDyCol = (MulBasedataDynamicObjectCollection) model.getValue(KEY_ACCOUNT_PERIOD);
            formParam.periodIds = acPeriodDyCol.stream().map(dy -> (Long) dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
            return formParam;
        }

        public boolean verifyParam(IFormView view) {
            if (this.verifyAnaSystem(view) && this.verifyAnaModel(view)) {
                // The model counts as enabled only when its "enable" field equals "1".
                if (!"1".equals(this.analysisModel.getString("enable"))) {
                    view.showTipNotification(ResManager.loadKDString("所选分析模型已被禁用，请重新选择。", "FAFRecalcMeasureFormPlugin_0", "macc-faf-formplugin"));
                    return false;
                }
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(this.anaModelId);
                // Any non-empty message blocks the run and is shown exactly as returned.
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    view.showTipNotification(modelNewVersionMsg);
                    return false;
                }
                return true;
            }
            return false;
        }

        public boolean verifyAnaSystem(IFormView view) {
            if (this.analysisSystem == null) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFRecalcMeasureFormPlugin_1", "macc-faf-formplugin"));
                return false;
            }
            return true;
        }

        public boolean verifyAnaModel(IFormView view) {
            if (this.analysisModel == null) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "FAFRecalcMeasureFormPlugin_2", "macc-faf-formplugin"));
                return false;
            }
            return true;
        }
    }
}
