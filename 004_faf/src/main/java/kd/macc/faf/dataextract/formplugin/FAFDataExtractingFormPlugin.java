/*
 * Drives a data extraction form in which the user picks an analysis system, an analysis model,
 * organisations and a time filter, then starts a sync task and follows its progress. Changing the
 * model reads the model's mandatory time dimension and sets the time type and period source. The
 * time type then decides which time fields are shown and required. The "fetchdata" operation
 * builds a DataExtractingDTO from the form and runs SyncDataExecutor.sync, and the returned
 * request id is kept in the page cache. onProgress reads that id and polls a distributed cache for
 * status strings until the task finishes. A license check runs before the form opens, and finished
 * results can be opened in the review form.
 */
package kd.macc.faf.dataextract.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.ErrorCode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.macc.faf.dataquery.query.FAFDataQueryReviewFormPlugin;
import kd.macc.faf.datasync.SyncDataExecutor;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.management.enums.TaskExecTypeEnum;
import kd.macc.faf.mservice.AppParamServiceHelper;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.LicenseUtil;

/**
 * <p>
 * 抽取数据元数据插件
 * </p>
 *
 */
public class FAFDataExtractingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ProgresssListener {

    private final static Log logger = LogFactory.getLog(FAFDataExtractingFormPlugin.class);

    /**
     * Image put into "imageap" when polling reaches a final state, whether the task succeeded or
     * failed.
     */
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    /**
     * Animated image put into "imageap" by changeVIewToInitialSart while a task runs.
     */
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

    /**
     * Panel shown with the progress bar when a task starts, and hidden again at init and by the
     * close button.
     */
    private static final String FILTER_FLEXPANEL = "filter_flexpanel";
    private static final String COMPLETEFLEXPANEL = "completeflexpanel";
    private static final String BUTTON_CLOSE = "close";
    /**
     * Button key that opens the review form; onProgress shows it only once the cached status
     * reaches a final state.
     */
    private static final String BUTTON_VIEWDATA = "viewdata";
    /**
     * 参数设置框
     */
    private static final String PARAMETERFLEX = "parameterflex";
    //基础资料id字段
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    /**
     * Model property holding a TimeTypeEnum code; setTimeFieldAttr and buildDataExtractingDTO both
     * branch on it.
     */
    private static final String KEY_TIME_TYPE = "timetype";
    private static final String KEY_DATE_RANGE = "daterange";
    /**
     * Holds the entity name of the time dimension's source: "bd_period" selects the account period
     * field, "pa_analysisperiod" the analysis period field.
     */
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";
    private static final String KEY_ANALYSIS_PERIOD = "analysisperiod";
    /**
     * The date range bounds, read only when the time type is DATE.
     */
    private static final String KEY_START_DATE = "range_startdate";
    private static final String KEY_END_DATE = "range_enddate";

    /**
     * onProgress and getShowViewTips read task status entries from this cache under keys built as
     * "FAF|" plus the stored request id.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    public FAFDataExtractingFormPlugin() {
    }

    /**
     * Runs after binding, so the time fields match the bound timetype before the user changes
     * anything.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // "cancel" is registered, but click has no branch for it, so it falls to default.
        addClickListeners("close", "cancel", "viewdata");
        BasedataEdit anaSystem = (BasedataEdit) this.getControl("analysis_system");
        anaSystem.addBeforeF7SelectListener(this);
        BasedataEdit analysisModel = (BasedataEdit) this.getControl("analysismodel");
        analysisModel.addBeforeF7SelectListener(this);
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);

        // Lets onProgress receive ticks once startProgressBar has started the bar after a
        // successful sync.
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);

        BasedataEdit accountPeriod = (BasedataEdit) this.getControl(KEY_ACCOUNT_PERIOD);
        if (accountPeriod != null) {
            accountPeriod.addBeforeF7SelectListener(this);
        }
        BasedataEdit analysisPeriod = (BasedataEdit) this.getControl(KEY_ANALYSIS_PERIOD);
        if (analysisPeriod != null) {
            analysisPeriod.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Any exception from resetting or from openPADataReview is shown as a tip on the view instead
     * of propagating.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = getModel();
        try {
            switch (key) {
                case "close":
                    // "close" returns to parameter entry: it shows the parameter panel, hides the
                    // running and result panels, and blanks the status and count fields so the
                    // next fetch starts clean.
                    this.getView().setVisible(Boolean.TRUE, PARAMETERFLEX);
                    this.getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL, COMPLETEFLEXPANEL);
                    model.setValue("statusinfo", "");
                    model.setValue("executioninfo", "");
                    model.setValue("successcout", "");
                    model.setValue("failcount", "");
                    break;
                case BUTTON_VIEWDATA:
                    openPADataReview();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, getView());
        }
    }

    /**
     * Narrows each base-data picker to what the current selections allow, and cancels the picker
     * when a required earlier choice is missing.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = getModel();
        ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        switch (key) {
            case "analysismodel": {
                // A null id and an id of 0 both count as "no system chosen".
                Long anaSystemId = (Long) model.getValue("analysis_system_id");
                if (anaSystemId == null || anaSystemId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFDataExtractingFormPlugin_1", "macc-faf-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Lists only models of the chosen system, newest created first.
                QFilter qFilter = ModelBusinessServiceHelper.getAllModelQFilter(anaSystemId);
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "createtime desc"));
            }
            break;
            case "org": {
                // validate already shows a tip naming the missing field, so cancelling needs no
                // further message.
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // 过滤有权限的组织
                OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("pa_dataextracting", this.getView().getFormShowParameter().getAppId());
                // Without rights to all organisations, the list is limited to the permitted ids;
                // with full rights no filter is set.
                if (!permOrgResult.hasAllOrgPerm()) {
                    QFilter orgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                    listFilterParameter.setFilter(orgIdFilter);
                }

                break;
            }
            case KEY_ACCOUNT_PERIOD: {
                // 账期添加期间类型过滤
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 分析模型 时间维度 取期间类型
                // 取分析模型的时间维设置的期间
                Long modelId = (Long) this.getModel().getValue("analysismodel_id");

                // The group of the model's mandatory time dimension is used as the period type, so
                // only periods of that type are offered.
                DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
                Long periodType = timeDimension.getLong("dimension_entry.dimension.group");

                QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
                listFilterParameter.setFilter(periodTypeFilter);
                break;
            }
            // The analysis period picker gets no extra filter here.
            case KEY_ANALYSIS_PERIOD:
            default:
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        // Changing the system clears the model and resets the time type to PERIOD, because the old
        // model's time dimension no longer applies.
        if (StringUtils.equals("analysis_system", key)) {
            model.setValue("analysismodel", null);
            model.setValue("timetype", TimeTypeEnum.PERIOD.getCode());
        }

        if (StringUtils.equals("analysismodel", key)) {
            Long modelId = (Long) this.getModel().getValue("analysismodel_id");
            // With no model chosen, the form falls back to the PERIOD type with "bd_period" as
            // source, and returns before setTimeFieldAttr.
            if (modelId == null || modelId == 0) {
                model.setValue("timetype", TimeTypeEnum.PERIOD.getCode());
                model.setValue(KEY_PERIOD_BASEDATA, "bd_period");
                return;
            }
            DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
            String dimBaseData = timeDimension.getString("dimension_entry.dimension.dimensionsource");

            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
            // An unrecognised dimension type becomes OTHER and returns early, so setTimeFieldAttr
            // is not called from this branch.
            if (dimensionTypeEnum == null) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                return;
            }
            // DATABASE, ASSISTANTDATA and PERIOD dimensions all map to the PERIOD time type, with
            // the dimension's source entity stored, so setTimeFieldAttr later picks the account or
            // analysis period field from that entity. DATE maps to DATE, and anything else to
            // OTHER.
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                    break;
                case DATE:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                    break;
                default:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                    break;
            }

            // 改变时间维必录和可见
            setTimeFieldAttr();
        }

        // 改变时间字段的下拉框为必录，并且可见
        if (StringUtils.equals(KEY_TIME_TYPE, key)) {
            setTimeFieldAttr();
        }

        // 选择组织数量卡控
        if (StringUtils.equals("org", key) && e.getChangeSet() != null && e.getChangeSet().length > 0) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue instanceof DynamicObjectCollection) {
                DynamicObjectCollection orgIds = (DynamicObjectCollection) newValue;

                int size = AppParamServiceHelper.getSyncDataOrgSize();
                if (orgIds.size() > size) {
                    if (oldValue != null && ((DynamicObjectCollection) oldValue).size() <= 100) {
                        model.setValue("org", oldValue);
                    } else {
                        model.setValue("org", null);
                    }

                    // The configured limit is put into the message text.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("最多只允许选择%s个组织。", "FAFDataExtractingFormPlugin_21", "macc-faf-formplugin", new Object[0]), size));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the "fetchdata" Donothing operation starts extraction, always first without force;
        // a forced run comes only through confirmCallBack.
        if (args.getSource() instanceof Donothing && "fetchdata".equals(((Donothing) args.getSource()).getOperateKey())) {
            exeRegisterExtract(false);
        }
    }

    /**
     * 执行注册并拉取
     *
     * @param force 是否强制注册
     */
    public void exeRegisterExtract(boolean force) {
        // The model id is read here for the executor, and buildDataExtractingDTO loads the model
        // again from the same field.
        Object pkvalue = this.getModel().getValue("analysismodel_id");
        DataExtractingDTO dataExtractingDTO = buildDataExtractingDTO();

        // 是否强制注册
        dataExtractingDTO.setTaskExecType(TaskExecTypeEnum.MANUAL.getCode());
        dataExtractingDTO.setForce(force);
        SyncDataExecutor executor = new SyncDataExecutor(pkvalue, dataExtractingDTO);

        // 执行注册并拉取
        ErrorCode sync = executor.sync();
        // On success the request id goes into the page cache before polling starts, because
        // onProgress builds its cache key from it.
        if ("success".equals(sync.getCode())) {
            this.getPageCache().put("syncTaskId", executor.getRequestId());

            // 界面初始状态处理
            changeVIewToInitialSart();

            this.getModel().setValue("statusinfo", ResManager.loadKDString("数据获取中", "FAFDataExtractingFormPlugin_10", "macc-faf-formplugin", new Object[0]));

            // 进度条启动
            startProgressBar();

            // The bar is hidden right after it starts, so the status text and the animated image
            // are what the user sees during the run.
            this.getView().setVisible(Boolean.FALSE, "progressbarap");
        } else {
            // TO_CONFIRM_YesNo asks whether to force registration, and the answer comes back in
            // confirmCallBack as "forceRegister". TO_CONFIRM_OK only informs the user, and any
            // other code is shown as a tip.
            if ("TO_CONFIRM_YesNo".equals(sync.getCode())) {
                this.getView().showConfirm(sync.getMessage(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("forceRegister", this));
            } else if ("TO_CONFIRM_OK".equals(sync.getCode())) {
                this.getView().showConfirm(sync.getMessage(), MessageBoxOptions.OK);
            } else {
                this.getView().showTipNotification(sync.getMessage());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("forceRegister".equals(event.getCallBackId())) {
            // Only Yes reruns with force set to true; any other answer leaves the form unchanged.
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                exeRegisterExtract(true);
            }
        }
    }

    /**
     * Each tick reads the stored task's status. "true" means data was pulled: the entry is removed
     * and progress set to 95 while summarising runs. "summarySuccess" sets 100 and ends polling. A
     * value starting with "error:" or "success:" also ends polling, without setting 100. An empty
     * or any other value leaves the tick unchanged.
     */
    public void onProgress(final ProgressEvent progressEvent) {
        IFormView view = this.getView();
        ProgressBar bar = this.getControl("progressbarap");

        String syncTaskId = this.getPageCache().get("syncTaskId");
        String cacheStatusStr = cache.get("FAF|" + syncTaskId);
        if ("true".equals(cacheStatusStr)) {
            // Removing the "true" entry stops later ticks from reporting the 95 state again.
            cache.remove("FAF|" + syncTaskId);

            progressEvent.setProgress(95);
            getModel().setValue("statusinfo", ResManager.loadKDString("取数完成，正在执行数据汇总。", "FAFDataExtractingFormPlugin_3", "macc-faf-formplugin", new Object[0]));
        } else if ("summarySuccess".equals(cacheStatusStr)) {
            progressEvent.setProgress(100);
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE, BUTTON_VIEWDATA);
            // fetch_data was disabled in changeVIewToInitialSart and is enabled again only in
            // these final branches.
            view.setEnable(Boolean.TRUE, "fetch_data");

            getModel().setValue("statusinfo", ResManager.loadKDString("取数已完成", "FAFDataExtractingFormPlugin_4", "macc-faf-formplugin", new Object[0]));

            getShowViewTips(syncTaskId);
            bar.stop();
        } else if (StringUtils.isNotEmpty(cacheStatusStr) && (cacheStatusStr.startsWith("error:") || cacheStatusStr.startsWith("success:"))) {
            changeImage("imageap", staticUrl);
            view.setVisible(Boolean.TRUE, BUTTON_CLOSE, BUTTON_VIEWDATA);
            view.setEnable(Boolean.TRUE, "fetch_data");

            if (cacheStatusStr.startsWith("success:")) {
                // substring(8) cuts off the 8-character "success:" prefix; for example "success:3
                // rows" is shown as "3 rows".
                getModel().setValue("statusinfo", String.format(ResManager.loadKDString("取数完成，%s", "FAFDataExtractingFormPlugin_20", "macc-faf-formplugin", new Object[0]), cacheStatusStr.substring(8)));
            } else {
                // The whole cached value, prefix included, is put into the error message.
                getModel().setValue("statusinfo", String.format(ResManager.loadKDString("取数时发生错误：%s。", "FAFDataExtractingFormPlugin_5", "macc-faf-formplugin", new Object[0]), cacheStatusStr));
            }

            // In both final branches any mapping notice is shown and the bar stopped, which ends
            // polling for this task.
            getShowViewTips(syncTaskId);
            bar.stop();
        }
    }

    /**
     * Reads a separate entry keyed by the request id plus "showView". If it starts with
     * "showView:", it cuts that 9-character prefix and shows the rest as the detail of a missing
     * organisation/period mapping message. The entry is not removed.
     */
    private void getShowViewTips(String syncTaskId) {
        String showViewTips = cache.get("FAF|" + syncTaskId + "showView");
        if (StringUtils.isNotEmpty(showViewTips) && showViewTips.startsWith("showView:")) {
            this.getView().showMessage(ResManager.loadKDString("所选组织和期间找不到映射关系，请先维护映射关系再获取数据。", "FAFDataExtractingFormPlugin_19", "macc-faf-formplugin", new Object[0]), showViewTips.substring(9), MessageTypes.Default);
        }
    }

    /**
     * Hides the running and result panels, the progress bar, cancel and textfield, then applies
     * the time field rules for the bound timetype.
     */
    private void init() {
        this.getView().setVisible(Boolean.FALSE, FILTER_FLEXPANEL, COMPLETEFLEXPANEL, "progressbarap", "cancel", "textfield");

        setTimeFieldAttr();
    }

    /**
     * In every branch each of the three time fields goes into exactly one set: fields in
     * trueFieldSet become required and visible, fields in falseFieldSet optional and hidden.
     */
    private void setTimeFieldAttr() {
        IDataModel model = getModel();
        Set<String> trueFieldSet = new HashSet<>();
        Set<String> falseFieldSet = new HashSet<>();

        // 必录时间类型
        String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        switch (timeTypeEnum) {
            case DATE:
                trueFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
            case PERIOD:
                // Picks between the two period fields by source entity; an unknown source hides
                // both, so no time field is required.
                String periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    trueFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                } else if (StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    trueFieldSet.add(KEY_ANALYSIS_PERIOD);
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                } else {
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                }
                falseFieldSet.add(KEY_DATE_RANGE);
                break;
            default:
                // 其他类型需要隐藏这些字段
                falseFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
        }

        String[] trueFields = trueFieldSet.toArray(new String[0]);
        String[] falseFields = falseFieldSet.toArray(new String[0]);
        setFieldMustInput(true, trueFields);
        setFieldMustInput(false, falseFields);

        setFieldVisible(true, trueFields);
        setFieldVisible(false, falseFields);
    }

    /**
     * Each key is fetched as a FieldEdit control and given the required flag.
     */
    private void setFieldMustInput(boolean flag, String... fields) {
        IFormView view = getView();
        for (String field : fields) {
            FieldEdit fieldEdit = view.getControl(field);
            fieldEdit.setMustInput(flag);
        }
    }

    private void setFieldVisible(boolean flag, String... fields) {
        IFormView view = getView();
        view.setVisible(flag, fields);
    }

    /**
     * Fills the review DTO from the current selections: organisations, system and model keys, then
     * a period id or a date range chosen by the type of the model's PERIOD-necessity dimension.
     * Only PERIOD and DATABASE types pass a period id, and DATE passes dates; other types pass
     * neither. autoSearch makes the review form query at once.
     */
    public void openPADataReview() {
        IDataModel model = getModel();
        Object org = model.getValue("org");
        // Organisation ids come from each multi-select row's fbasedataid_id; the set drops
        // duplicates.
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) org).stream().map(o -> o.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        Long analysisSystemId = (Long) ((DynamicObject) model.getValue("analysis_system")).getPkValue();
        Long analysisModelId = (Long) ((DynamicObject) model.getValue("analysismodel")).getPkValue();

        DimensionTypeEnum dimensionTypeFromNess = DimensionDyUtil.getDimensionTypeCodeFromNess(analysisModelId, DimensionNecessityEnum.PERIOD);
        DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(analysisModelId);
        String dimensionsource = timeDimension.getString("dimension_entry.dimension.dimensionsource");

        FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO(analysisSystemId, analysisModelId);
        formDTO.setOrgIds(new ArrayList<>(orgSet));

        if (dimensionTypeFromNess == DimensionTypeEnum.PERIOD || dimensionTypeFromNess == DimensionTypeEnum.DATABASE) {
            String periodKey = KEY_ACCOUNT_PERIOD;
            // Chooses the period field by dimension source, the same rule that setTimeFieldAttr
            // uses to decide which field is shown.
            if ("pa_analysisperiod".equals(dimensionsource)) {
                periodKey = KEY_ANALYSIS_PERIOD;
            }
            Object period = model.getValue(periodKey);
            Long periodId = ((DynamicObject) period).getLong("id");
            formDTO.setPeriodId(periodId);
        } else if (dimensionTypeFromNess == DimensionTypeEnum.DATE) {
            // 日期
            Date range_startdate = (Date) this.getModel().getValue(KEY_START_DATE);
            Date range_enddate = (Date) this.getModel().getValue(KEY_END_DATE);
            formDTO.setStartDate(range_startdate);
            formDTO.setEndDate(range_enddate);
        }

        formDTO.setAutoSearch(true);
        FAFDataQueryReviewFormPlugin.showForm(this, formDTO);
    }

    /**
     * Checks the system before the model, so only the first missing value is reported; returns
     * true only when both are set. The org and account period pickers rely on it.
     */
    public boolean validate() {
        IDataModel model = getModel();
        Object analysisSystem = model.getValue("analysis_system");
        Object analysisModel = model.getValue("analysismodel");
        if (analysisSystem == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFDataExtractingFormPlugin_1", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        if (analysisModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "FAFDataExtractingFormPlugin_6", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 构造 DataExtractingDTO
     *
     * @return {@link DataExtractingDTO}
     */
    public DataExtractingDTO buildDataExtractingDTO() {
        IDataModel model = getModel();

        // 获取必录组织
        MulBasedataDynamicObjectCollection orgDyCol = (MulBasedataDynamicObjectCollection) model.getValue("org");
        // Organisation ids come from each multi-select row's fbasedataid_id, so duplicates
        // collapse.
        Set<Long> orgIdSet = orgDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());

        // 时间类型
        String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        // 开始时间、结束时间
        String periodBaseData = null;
        Set<Long> periodIdSet = null;
        Date startDate = null;
        Date endDate = null;
        // Only the values for the current time type are filled, and the rest stay null. OTHER
        // passes neither dates nor periods. PERIOD with an unknown source passes the source name
        // but a null periodIdSet.
        switch (timeTypeEnum) {
            case DATE:
                // 日期时间类型
                startDate = (Date) model.getValue(KEY_START_DATE);
                // The end date goes through DateUtil.getNextDay with 1 before it is stored, while
                // the start date is used as picked.
                endDate = DateUtil.getNextDay((Date) model.getValue(KEY_END_DATE), 1);
                break;
            case PERIOD:
                periodBaseData = (String) model.getValue(KEY_PERIOD_BASEDATA);
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    // 来源基础资料-会计期间
                    long periodId = ((DynamicObject) model.getValue(KEY_ACCOUNT_PERIOD)).getLong("id");
                    periodIdSet = Collections.singleton(periodId);
                } else if (StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    // 来源基础资料-分析期间
                    long periodId = ((DynamicObject) model.getValue(KEY_ANALYSIS_PERIOD)).getLong("id");
                    periodIdSet = Collections.singleton(periodId);
                }
                break;
            default:
                break;
        }

        // 构造 DataExtractingDTO
        DynamicObjectCollection dimEntry = getAnalysisModel().getDynamicObjectCollection("dimension_entry");
        String orgDimNumber = null;
        String periodDimNumber = null;
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                orgDimNumber = dim.getDynamicObject("dimension").getString("number");
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                periodDimNumber = dim.getDynamicObject("dimension").getString("number");
            }
        }

        return new DataExtractingDTO(orgIdSet, timeType, startDate, endDate, periodBaseData, periodIdSet, orgDimNumber, periodDimNumber);
    }

    /**
     * Switches to the running layout: it shows the bar and filter panel, disables fetch_data until
     * onProgress reaches a final state, hides parameter entry and the result buttons, and shows
     * the animated image.
     */
    private void changeVIewToInitialSart() {
        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, "progressbarap", FILTER_FLEXPANEL);
        view.setEnable(Boolean.FALSE, "fetch_data");
        view.setVisible(Boolean.FALSE, "textfield", PARAMETERFLEX, BUTTON_CLOSE, BUTTON_VIEWDATA, "cancel");
        changeImage("imageap", gifUrl);
        this.getModel().setValue("statusinfo", ResManager.loadKDString("任务正在初始化", "FAFDataExtractingFormPlugin_11", "macc-faf-formplugin", new Object[0]));
    }

    /**
     * The percent is reset to 0 before start, so a rerun does not begin from the previous run's
     * value.
     */
    private void startProgressBar() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    /**
     * Swaps the picture by updating the control's imageKey metadata on the view.
     */
    private void changeImage(String apMark, String imageUrl) {
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        getView().updateControlMetadata(apMark, data);
    }

    /**
     * Loads the full pa_analysismodel record by the id of the selected model each time it is
     * called.
     */
    private DynamicObject getAnalysisModel() {
        Long analysisModelId = ((DynamicObject) this.getModel().getValue("analysismodel")).getLong("id");
        return BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The form opens only if LicenseUtil.Check reports a license. The cancel message and
        // fallback form parameter from the check are set in every case, but they matter only when
        // opening is cancelled.
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }

}
