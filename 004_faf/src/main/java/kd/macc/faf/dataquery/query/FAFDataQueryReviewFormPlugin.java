/*
 * Runs a report form that queries data from an analysis model once the user, or a caller that
 * opens it for drill-through, has chosen an analysis system, a model, a period or date range,
 * organizations, accounts and a data range. Parameters passed by showForm are read in
 * afterCreateNewData and afterBindData to prefill fields, rebuild filter-grid rows and, if asked,
 * start a search at once. Changing the model clears the fields that depend on it, rebuilds the
 * filter-grid columns from the model's dimensions and measures, sets a default period and switches
 * which period control is shown. verifyQuery checks the required choices before each query runs,
 * and then pushes a readable summary of them to the wrapped report filter control. Hyperlinks on
 * result rows open either a detail form or a data-review drill-through, and the F7 listeners limit
 * lookups to permitted organizations, the model's period source and the members of the matching
 * dimension.
 */
package kd.macc.faf.dataquery.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.dataquery.ModelTableHelper;
import kd.macc.faf.dataquery.dto.FAFDataQueryDetailDTO;
import kd.macc.faf.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.dto.TagTextFiledData;
import kd.macc.faf.enums.DataRangeEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.FAFDataQueryHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.faf.model.anamodel.Dimension;
import kd.macc.faf.model.anamodel.Measure;
import kd.macc.faf.util.BaseDataUtil;
import kd.macc.faf.util.CollectionUtils;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.LicenseUtil;
import kd.macc.faf.util.M;
import kd.macc.faf.util.ValidatorTipsUtil;

/**
 * description: 取数查看界面插件
 */
public class FAFDataQueryReviewFormPlugin extends AbstractReportFormPlugin
        implements BeforeFilterF7SelectListener, HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * Used only in buildCommonFilter, which logs its failures instead of showing them to the user.
     */
    private static final Log logger = LogFactory.getLog(FAFDataQueryReviewFormPlugin.class);
    /**
     * Form id that showForm opens, and also the entity number used for the organization permission
     * lookup in beforeF7Select.
     */
    public static final String FORMID = "faf_data_query";
    public static final String ANA_SYSTEM = "anasystem";
    public static final String ANA_MODEL = "anamodel";
    /**
     * BD_PERIOD and PA_PERIOD are two alternative period fields; getPeriodFieldNumber picks one
     * from the source entity of the model's period dimension, and setQueryControlVisible shows
     * only that one.
     */
    public static final String BD_PERIOD = "bdperiod";
    public static final String PA_PERIOD = "paperiod";
    public static final String DATE_RANGE_START = "startdate";
    public static final String DATE_RANGE_END = "enddate";
    public static final String ORG = "org";
    public static final String PERIOD = "period";
    public static final String ACCOUNT = "account";
    /**
     * Holds the chosen account ids joined by commas, while ACCOUNT holds the matching names shown
     * to the user; initAccountValue, closedCallBack and propertyChanged keep the two in step.
     */
    public static final String ACCOUNT_STORAGE = "accountstorage";
    public static final String DATE_RANGE = "daterange";
    /**
     * ORIGIN_FILTER_JSON, FILTER_GRID_COLUMN and AUTO_SEARCH are custom-parameter keys written by
     * showForm and read back in afterBindData to rebuild the filter grid and decide whether to
     * search immediately.
     */
    public static final String ORIGIN_FILTER_JSON = "originFilterJson";
    public static final String FILTER_GRID_COLUMN = "filterGridColumn";
    /**
     * Callback id that ties the account list opened by showF7FilterForm to the branch in
     * closedCallBack that stores the selection.
     */
    public static final String ACTION_SET_ACCOUNT = "action_set_account";
    public static final String AUTO_SEARCH = "autosearch";
    /**
     * 度量字段不允许的过滤比较类型
     */
    public static final String[] removeTypes = new String[]{"-1", "-2", "-3", "-4", "-5", "-6"};

    /**
     * One plugin instance serves every lookup: the two beforeF7Select overloads cover the four
     * basedata fields and the filter grid. The toolbar and account listeners route to
     * beforeItemClick and click, and the report list sends hyperlink clicks to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("account");
        BasedataEdit anaModel = this.getView().getControl("anamodel");
        anaModel.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit bdPeriod = this.getView().getControl(BD_PERIOD);
        bdPeriod.addBeforeF7SelectListener(this);
        BasedataEdit paPeriod = this.getView().getControl(PA_PERIOD);
        paPeriod.addBeforeF7SelectListener(this);
        ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        // Declaring reportfilterap as a custom control makes the platform ask onGetControl for it,
        // which is where the wrapper is put in place.
        this.getView().addCustomControls(new String[]{"reportfilterap"});
    }

    /**
     * Swaps the platform report filter for an FAFDataQueryReportFilter wrapper the first time the
     * control is requested. The instanceof check stops a control that is already wrapped from
     * being wrapped again. verifyQuery later calls "updateSearchCondition" on this control, and
     * afterBindData calls search() on it.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        try {
            if ("reportfilterap".equals(key)) {
                Control control = args.getControl();
                if (control != null && !(control instanceof FAFDataQueryReportFilter)) {
                    args.setControl(FAFDataQueryReportFilter.create((ReportFilter) control));
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        try {
            super.afterSetModelValue(scheme);
            // For a link query the conditions come from the caller (see verifyQuery), so the
            // filter panel is hidden and the period and date fields stop being mandatory;
            // otherwise form validation would block a drill-through that fills none of them.
            if (isLinkQuery()) {
                this.getView().setVisible(Boolean.FALSE, "reportfilterap");
                // 穿透进来时，时间范围字段取消必录标识
                ((FieldEdit) this.getControl(BD_PERIOD)).setMustInput(false);
                ((FieldEdit) this.getControl(PA_PERIOD)).setMustInput(false);
                ((FieldEdit) this.getControl(DATE_RANGE)).setMustInput(false);
            }
            // The data range decides whether measures join the filter grid and whether measure
            // columns can be filtered in the report, so a scheme without one falls back to ALL
            // instead of leaving the field empty.
            String dataRange = scheme.getString("datarange");
            if (StringUtils.isEmpty(dataRange)) {
                this.getModel().setValue("datarange", DataRangeEnum.ALL.getCode());
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        try {
            this.initByFormShowParameter();
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * 对前一个界面带过来的参数进行初始化
     */
    private void initByFormShowParameter() {
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        //分析体系
        final Long anaSystemId = (Long) formShowParameter.getCustomParam(ANA_SYSTEM);
        // A zero id is treated like null, so no system is set and the field keeps whatever value
        // it already had.
        if (anaSystemId != null && anaSystemId != 0L) {
            model.setValue(ANA_SYSTEM, anaSystemId);
        }
        //分析模型
        Long modelId = (Long) formShowParameter.getCustomParam(ANA_MODEL);
        if (modelId != null && modelId != 0L) {
            model.setValue(ANA_MODEL, modelId);
        }
        //组织
        List<Long> orgIds = (List<Long>) formShowParameter.getCustomParam(ORG);
        // The ids pass through convertIntegerToLong before use, because getPermOrgOfUser matches
        // them against a Set<Long> with contains, which needs elements of the same type to find a
        // match.
        orgIds = CollectionUtils.convertIntegerToLong(orgIds);
        if (orgIds != null && !orgIds.isEmpty()) {
            model.setValue(ORG, getPermOrgOfUser(orgIds));
        }
        //时间范围
        Object periodId = formShowParameter.getCustomParam(PERIOD);
        Object startDate = formShowParameter.getCustomParam(DATE_RANGE_START);
        Object endDate = formShowParameter.getCustomParam(DATE_RANGE_END);
        // Defaults apply only when neither a period id nor a full start/end pair was passed. For
        // example, a startDate without an endDate still falls back to the default period rather
        // than a half-filled date range.
        if (periodId == null && (startDate == null || endDate == null)) {
            initPeriodDefaultValue(modelId);
        } else {
            initPeriodValue(formShowParameter);
        }
        //科目
        List<Long> accountIds = (List<Long>) formShowParameter.getCustomParam(ACCOUNT_STORAGE);
        initAccountValue(accountIds);
    }

    /**
     * Returns null for a missing or empty list. With permission on all organizations the ids come
     * back unchanged; otherwise only permitted ids are kept, in their original order, e.g. [1,2,3]
     * with permitted {2,3,9} gives [2,3]. The permission set is looked up by this form's entity
     * name and app id, not by the FORMID/"faf" pair used in beforeF7Select.
     */
    private Object[] getPermOrgOfUser(List<Long> orgIds) {
        if (kd.bos.util.CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(getModel().getDataEntityType().getName(),
                this.getView().getFormShowParameter().getAppId());
        // 具有所有组织权限
        if (permOrgResult.hasAllOrgPerm()) {
            return orgIds.toArray();
        }
        Set<Long> permOrgSet = permOrgResult.getPermOrgs();
        return orgIds.stream().filter(permOrgSet::contains).toArray();
    }

    /**
     * Writes the passed period id into whichever period field matches the model's period
     * dimension, or the start and end dates when the dimension is DATE; any other dimension type
     * is left untouched. It does nothing without a model, so it depends on ANA_MODEL having been
     * set earlier in initByFormShowParameter.
     */
    private void initPeriodValue(ReportShowParameter formShowParameter) {
        Long modelId = (Long) getModel().getValue("anamodel_id");
        if (FAFUtils.idIsNull(modelId)) {
            return;
        }
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
        Dimension periodDim = analysisModelDimension.getPeriodDim();
        if (periodDim.getDimensionType().isDataBaseType()) {
            Object periodId = formShowParameter.getCustomParam(PERIOD);
            String periodFieldNumber = getPeriodFieldNumber(periodDim);
            getModel().setValue(periodFieldNumber, periodId);
        } else if (periodDim.getDimensionType() == FAFDimensionTypeEnum.DATE) {
            Object startDate = formShowParameter.getCustomParam(DATE_RANGE_START);
            Object endDate = formShowParameter.getCustomParam(DATE_RANGE_END);
            getModel().setValue(DATE_RANGE_START, startDate);
            getModel().setValue(DATE_RANGE_END, endDate);
        }
    }

    /**
     * Fills both account fields from a list of ids: ACCOUNT_STORAGE gets the ids joined by commas,
     * e.g. [11,12] becomes "11,12", and ACCOUNT gets the names read from the account dimension's
     * source entity. It stops early when there is no model, no account dimension or no source
     * entity, so the ids are never stored without names.
     */
    private void initAccountValue(List<Long> accountIds) {
        if (kd.bos.util.CollectionUtils.isEmpty(accountIds)) {
            return;
        }
        IDataModel model = getModel();
        Long modelId = (Long) model.getValue("anamodel_id");
        if (FAFUtils.idIsNull(modelId)) {
            return;
        }
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
        Dimension accountDim = analysisModelDimension.getAccountDim();
        if (accountDim == null || StringUtils.isEmpty(accountDim.getSrcEntityNum())) {
            return;
        }
        model.setValue(ACCOUNT_STORAGE, accountIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        QFilter idQFilter = new QFilter("id", "in", accountIds);
        // No sort order is requested, so the joined names follow the order the query returns
        // rather than the order of accountIds.
        DynamicObjectCollection accountCol = QueryServiceHelper.query(accountDim.getSrcEntityNum(), "name", idQFilter.toArray());
        String accountNames = accountCol.stream().map(dy -> dy.getString("name")).collect(Collectors.joining(","));
        model.setValue(ACCOUNT, accountNames);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        try {
            initFilterGrid((Long) this.getModel().getValue("anamodel_id"), false);
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        try {
            setQueryControlVisible();
            String originFilterJson = (String) getView().getFormShowParameter().getCustomParam(ORIGIN_FILTER_JSON);
            String filterGridColumnJson = (String) getView().getFormShowParameter().getCustomParam(FILTER_GRID_COLUMN);
            // 如果是层次穿透需要设置原过滤条件和查询字段及其值条件
            if (StringUtils.isNotEmpty(originFilterJson) || StringUtils.isNotEmpty(filterGridColumnJson)) {
                buildCommonFilter(originFilterJson, filterGridColumnJson);
            }
            // 是否自动查询
            Boolean autoSearch = (Boolean) getView().getFormShowParameter().getCustomParam(AUTO_SEARCH);
            if (autoSearch != null && autoSearch) {
                ReportFilter reportFilter = (ReportFilter) this.getView().getControl("reportfilterap");
                reportFilter.search();
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * With no model, only bdperiod is shown and the date range, paperiod and filter grid are
     * hidden; the account field is not changed in this case. With a model, the period dimension
     * type decides: basedata, period and assistant-data types show the field given by
     * getPeriodFieldNumber, DATE shows the date range, and any other type throws a business
     * exception with a message. The account field is shown only when the model has an account
     * dimension.
     */
    private void setQueryControlVisible() {
        IReportView view = this.getView();
        Long modelId = (Long) getModel().getValue("anamodel_id");
        if (modelId == null || modelId == 0L) {
            view.setVisible(Boolean.TRUE, new String[]{BD_PERIOD});
            view.setVisible(Boolean.FALSE, new String[]{DATE_RANGE, PA_PERIOD, "filtergridap"});
        } else {
            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
            Dimension periodDimension = analysisModelDimension.getPeriodDim();
            FAFDimensionTypeEnum dimensionType = periodDimension.getDimensionType();
            switch (dimensionType) {
                case DATABASE:
                case PERIOD:
                case ASSISTANTDATA:
                    String periodFieldNumber = getPeriodFieldNumber(periodDimension);
                    view.setVisible(Boolean.TRUE, new String[]{periodFieldNumber});
                    // The ternary hides whichever of the two period fields was not chosen; e.g. a
                    // pa_analysisperiod source shows paperiod and hides daterange and bdperiod.
                    view.setVisible(Boolean.FALSE, new String[]{DATE_RANGE, periodFieldNumber.equals(BD_PERIOD) ? PA_PERIOD : BD_PERIOD});
                    break;
                case DATE:
                    view.setVisible(Boolean.TRUE, new String[]{DATE_RANGE});
                    view.setVisible(Boolean.FALSE, new String[]{PA_PERIOD, BD_PERIOD});
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间。", "FAFDataQueryReviewFormPlugin_0", "macc-faf-formplugin", new Object[0]));
            }
            Dimension accountDimension = analysisModelDimension.getAccountDim();
            if (accountDimension != null) {
                view.setVisible(true, new String[]{ACCOUNT});
            } else {
                view.setVisible(false, new String[]{ACCOUNT});
            }
            view.setVisible(Boolean.TRUE, "filtergridap");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        try {
            if ("exportexcel".equals(itemKey) || "refresh".equals(itemKey)) {
                if (!validateModelTable()) {
                    evt.setCancel(true);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        try {
            if ("qinganalysis".equals(keyName)) {
                if (!validateModelTable()) {
                    args.setCancel(true);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            if ("qinganalysis".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
                getView().showForm(FAFDataQueryQingDataProvider.buildFsp(getQueryParam()));
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        try {
            IDataModel model = this.getModel();
            switch (fieldKey) {
                case ANA_SYSTEM:
                    model.setValue(ANA_MODEL, null);
                    break;
                case ANA_MODEL:
                    Long modelId = (Long) model.getValue("anamodel_id");
                    boolean isValidated = validateModelVersion(modelId, args);
                    if (isValidated) {
                        clearQueryParamValueByModel(modelId);
                        initFilterGrid(modelId, true);
                        initPeriodDefaultValue(modelId);
                        setQueryControlVisible();
                    }
                    ReportList reportList = (ReportList) this.getControl("reportlistap");
                    // Runs whether or not the version check passed, so any cached query parameters
                    // for this page are dropped after every model change and a new search is
                    // needed.
                    reportList.getReportCache().clearReportQueryParam(this.getPageCache().getPageId());
                    break;
                case "datarange":
                    Long modelId2 = (Long) model.getValue("anamodel_id");
                    initFilterGrid(modelId2, true);
                    break;
                case ACCOUNT:
                    // A non-empty change of the visible names leaves ACCOUNT_STORAGE as it was;
                    // only an empty value clears the ids, so the ids cannot remain stored without
                    // visible names.
                    String newValue = (String) args.getChangeSet()[0].getNewValue();
                    if (StringUtils.isEmpty(newValue)) {
                        model.setValue(ACCOUNT_STORAGE, null);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * For basedata-type period dimensions, it looks up the period that contains today. For
     * bd_period the period must satisfy begindate <= today <= enddate, must not be an adjusting
     * period and, when the dimension defines both typefield and group, must belong to that group.
     * For pa_analysisperiod it must be a leaf that is not an adjusting period and is enabled.
     * Other source entities set nothing, and non-basedata types clear both period fields.
     */
    private void initPeriodDefaultValue(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return;
        }
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
        Dimension periodDimension = analysisModelDimension.getPeriodDim();
        FAFDimensionTypeEnum dimensionType = periodDimension.getDimensionType();
        if (dimensionType.isDataBaseType()) {
            String srcEntityNum = periodDimension.getSrcEntityNum();
            if ("bd_period".equals(srcEntityNum)) {
                Date now = DateUtil.getDataFormat(new Date(), true);
                QFilter dateFilter = new QFilter("begindate", "<=", now)
                        .and(new QFilter("enddate", ">=", now));
                QFilter adjustFilter = new QFilter("isadjustperiod", "!=", "1");
                QFilter groupFilter = null;
                String typeField = periodDimension.getDimensionDy().getString("typefield");
                Object group = periodDimension.getDimensionDy().get("group_id");
                // The group condition is added only when both the type field and the group id are
                // present; otherwise groupFilter stays null inside the filter array.
                if (StringUtils.isNotBlank(typeField) && group != null) {
                    groupFilter = new QFilter(typeField, "=", group);
                }
                // The final argument limits the result to one key, so if several periods contain
                // today only one is used; no order is requested to choose which.
                List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(srcEntityNum, new QFilter[]{dateFilter, adjustFilter, groupFilter}, null, 1);
                if (!kd.bos.util.CollectionUtils.isEmpty(objectList)) {
                    getModel().setValue(BD_PERIOD, objectList.get(0));
                }
            } else if ("pa_analysisperiod".equals(srcEntityNum)) {
                LocalDate now = LocalDate.now();
                QFilter filter = new QFilter("startdate", "<=", now)
                        .and("enddate", ">=", now)
                        .and("isleaf", "=", true)
                        .and("isadjust", "=", false)
                        .and("enable", "=", "1");
                List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(srcEntityNum, new QFilter[]{filter}, null, 1);
                if (!kd.bos.util.CollectionUtils.isEmpty(objectList)) {
                    getModel().setValue(PA_PERIOD, objectList.get(0));
                }
            }
        } else {
            //非基础资料类型的时间期间不赋默认值
            getModel().setValue(BD_PERIOD, null);
            getModel().setValue(PA_PERIOD, null);
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        Set<String> excludeFields = new HashSet<>(8);
        excludeFields.add("field_review_detail");
        if (DataRangeEnum.SOURCE.getCode().equals(getFilterDataRange())) {
            long modelId = getFilterModelId();
            if (modelId != 0L) {
                AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(modelId);
                excludeFields.addAll(analysisModelMeasure.getMeasureNumberList());
            }
        }
        for (SortAndFilterEvent column : allColumns) {
            if (excludeFields.contains(column.getColumnName())) {
                continue;
            }
            if (column.getColumnName().contains(".")) {
                // 过滤字段包含"."时，将其替换为"_"
                column.setColumnName(column.getColumnName().replaceAll("\\.", "_"));
            }
            column.setFilter(true);
        }
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        try {
            if (isLinkQuery()) {
                //穿透进来的，查询参数直接取穿透时带上来的
                ReportShowParameter fsp = (ReportShowParameter) getView().getFormShowParameter();
                ReportQueryParam reportQueryParam = fsp.getReportQueryParam();
                List<QFilter> customFilter = reportQueryParam.getCustomFilter();
                queryParam.getCustomFilter().addAll(customFilter);
                return super.verifyQuery(queryParam);
            }

            //分析体系
            IReportView view = this.getView();
            FilterInfo filter = queryParam.getFilter();
            StringBuilder sb = new StringBuilder();
            DynamicObject anaSystem = (DynamicObject) filter.getFilterItem(ANA_SYSTEM).getValue();
            if (anaSystem == null) {
                view.showTipNotification(ResManager.loadKDString("分析体系不能为空。", "FAFDataQueryReviewFormPlugin_5", "macc-faf-formplugin", new Object[0]));
                return false;
            } else {
                sb.append(new LocaleString(ResManager.loadKDString("分析体系", "FAFDataQueryReviewFormPlugin_6", "macc-faf-formplugin", new Object[0]))).append('：').append(anaSystem.getString("name")).append("；  ");
            }
            //分析模型
            DynamicObject anaModel = (DynamicObject) filter.getFilterItem(ANA_MODEL).getValue();
            if (anaModel == null) {
                view.showTipNotification(ResManager.loadKDString("分析模型不能为空。", "FAFDataQueryReviewFormPlugin_7", "macc-faf-formplugin", new Object[0]));
                return false;
            } else {
                sb.append(new LocaleString(ResManager.loadKDString("分析模型", "FAFDataQueryReviewFormPlugin_8", "macc-faf-formplugin", new Object[0]))).append('：').append(anaModel.getString("name")).append("；  ");
            }
            Long modelId = anaModel.getLong("id");
            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
            Dimension periodDimension = analysisModelDimension.getPeriodDim();
            FAFDimensionTypeEnum periodDimensionType = periodDimension.getDimensionType();
            // Only basedata, period, assistant-data and DATE period dimensions require a value;
            // for any other type the period check is skipped.
            switch (periodDimensionType) {
                case DATABASE:
                case PERIOD:
                case ASSISTANTDATA:
                    String periodFieldNumber = getPeriodFieldNumber(periodDimension);
                    DynamicObject period = (DynamicObject) filter.getFilterItem(periodFieldNumber).getValue();
                    if (period == null) {
                        view.showTipNotification(ResManager.loadKDString("期间不能为空。", "FAFDataQueryReviewFormPlugin_9", "macc-faf-formplugin", new Object[0]));
                        return false;
                    } else {
                        sb.append(new LocaleString(ResManager.loadKDString("期间", "FAFDataQueryReviewFormPlugin_10", "macc-faf-formplugin", new Object[0]))).append('：').append(period.getString("name")).append("；  ");
                    }
                    break;
                case DATE:
                    Date startDate = (Date) queryParam.getFilter().getFilterItem(DATE_RANGE_START).getValue();
                    Date endDate = (Date) queryParam.getFilter().getFilterItem(DATE_RANGE_END).getValue();
                    if (startDate == null || endDate == null) {
                        view.showTipNotification(ResManager.loadKDString("请按要求填写日期范围。", "FAFDataQueryReviewFormPlugin_11", "macc-faf-formplugin", new Object[0]));
                        return false;
                    } else {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        sb.append(new LocaleString(ResManager.loadKDString("日期范围", "FAFDataQueryReviewFormPlugin_12", "macc-faf-formplugin", new Object[0]))).append('：').append(simpleDateFormat.format(startDate)).append(" ~ ").append(simpleDateFormat.format(endDate)).append("；  ");
                    }
                    break;
                default:
                    break;
            }
            // Organizations are optional and appear in the summary only when at least one is
            // chosen, joined with a full-width comma.
            DynamicObjectCollection orgCol = (DynamicObjectCollection) filter.getFilterItem(ORG).getValue();
            if (!kd.bos.util.CollectionUtils.isEmpty(orgCol)) {
                sb.append(new LocaleString(ResManager.loadKDString("组织", "FAFDataQueryReviewFormPlugin_13", "macc-faf-formplugin", new Object[0]))).append('：').append(orgCol.stream().map(p -> p.getString("name")).collect(Collectors.joining("，"))).append("；  ");
            }
            String dataRange = (String) filter.getFilterItem("datarange").getValue();
            if (StringUtils.isEmpty(dataRange)) {
                view.showTipNotification(ResManager.loadKDString("请选择“数据范围”。", "FAFDataQueryReviewFormPlugin_16", "macc-faf-formplugin", new Object[0]));
                return false;
            }
            // The summary text is sent to the client control reportfilterap, the control wrapped
            // in onGetControl, before the base class finishes the check.
            IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod("reportfilterap", "updateSearchCondition", sb.toString());

            return super.verifyQuery(queryParam);
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
            return false;
        }
    }

    /**
     * 校验分析模型对应的版本是否是最新版本，不是则恢复原模型并提示
     *
     * @param modelId 分析模型
     */
    private boolean validateModelVersion(Long modelId, PropertyChangedArgs e) {
        if (modelId != 0L) {
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotBlank(modelNewVersionMsg)) {
                Object oldValue = e.getChangeSet()[0].getOldValue();
                this.getModel().beginInit();
                this.getModel().setValue(ANA_MODEL, oldValue);
                this.getModel().endInit();
                this.getView().showTipNotification(modelNewVersionMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * @description 清空期间、日期、组织、科目查询参数的值
     */
    private void clearQueryParamValueByModel(Long modelId) {
        this.getModel().setValue(BD_PERIOD, null);
        this.getModel().setValue(PA_PERIOD, null);
        this.getModel().setValue(DATE_RANGE_START, null);
        this.getModel().setValue(DATE_RANGE_END, null);
        this.getModel().setValue(ORG, null);
        this.getModel().setValue(ACCOUNT, null);
        this.getModel().setValue(ACCOUNT_STORAGE, null);
    }

    /**
     * With no model, or a model whose data table is not yet built, the grid is emptied: no entity,
     * no columns and an empty condition. Otherwise the grid is bound to the model's summary table,
     * and columns come from each dimension whose necessity is null plus, unless the data range is
     * SOURCE, every measure. The condition is reset only when isClearValue is true.
     */
    private void initFilterGrid(Long modelId, boolean isClearValue) {
        DynamicObject model = null;
        if (modelId != null && modelId != 0L) {
            model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        }
        ModelBusinessDynamic modelBusinessDynamic = null;
        if (model == null) {
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(new ArrayList<>(1));
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView("filtergridap");
            return;
        }
        modelBusinessDynamic = ModelBusinessDynamic.create(model);
        if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
            this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "FAFDataQueryReviewFormPlugin_14", "macc-faf-formplugin", new Object[0]));
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(new ArrayList<>(1));
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView("filtergridap");
            return;
        }
        String summaryEntityNum = modelBusinessDynamic.getTableNumber();
        List<String> filterFieldKeys = new ArrayList<>();
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(model);
        for (Dimension dimension : analysisModelDimension.getDimensionMap().values()) {
            if (dimension.getNecessity() == null) {
                String dimensionNumber = dimension.getNumber();
                // Basedata-type dimensions add one key per comma-separated field number, e.g.
                // dimension "dim" with fieldNumbers "number,name" gives "dim.number" and
                // "dim.name". These two-part keys are the ones the BeforeFilterF7SelectEvent
                // overload splits on the dot.
                if (dimension.getDimensionType().isDataBaseType()) {
                    String fieldNumbers = dimension.getFieldNumbers();
                    if (StringUtils.isNotEmpty(fieldNumbers)) {
                        String[] fieldNumberSplit = fieldNumbers.split(",");
                        for (String fieldNumber : fieldNumberSplit) {
                            filterFieldKeys.add(String.format("%1$s.%2$s", dimensionNumber, fieldNumber));
                        }
                    }
                } else {
                    filterFieldKeys.add(dimensionNumber);
                }
            }
        }
        AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(model);
        // Reads the data range from the form field, unlike setSortAndFilter, which reads it from
        // the last query.
        String dataRange = (String) this.getModel().getValue("datarange");
        if (!DataRangeEnum.SOURCE.getCode().equals(dataRange)) {
            Map<String, Measure> measureNumBerMap = analysisModelMeasure.getMeasureMap();
            for (Measure measure : measureNumBerMap.values()) {
                filterFieldKeys.add(measure.getNumber());
            }
        }
        FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
        filterGrid.setEntityNumber(summaryEntityNum);
        filterGrid.setFilterColumns(getFilterColumns(analysisModelMeasure, summaryEntityNum, filterFieldKeys));
        if (isClearValue) {
            filterGrid.SetValue(new FilterCondition());
        }
        this.getView().updateView("filtergridap");
    }

    /**
     * Starts from every filter column the summary entity's metadata offers and keeps, in metadata
     * order, only those whose fieldName is among the requested keys. For measure columns it also
     * removes compare types whose id is in removeTypes, changing that column map's compareTypes
     * list in place. A measure left out of the keys, as under SOURCE, is dropped entirely.
     */
    private List<Map<String, Object>> getFilterColumns(AnalysisModelMeasure analysisModelMeasure, String entityNumber, List<String> filterFieldKeys) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<Map<String, Object>> originFilterColumns = (new EntityTypeUtil()).getFilterColumns(entityType);
        Set<String> measureNumberSet = new HashSet<>(analysisModelMeasure.getMeasureNumberList());
        Set<String> filterFieldKeySet = new HashSet<>(filterFieldKeys);
        List<Map<String, Object>> finalFilterColumns = new ArrayList<>(16);
        for (Map<String, Object> allFilterColumn : originFilterColumns) {
            String fieldName = (String) allFilterColumn.get("fieldName");
            if (filterFieldKeySet.contains(fieldName)) {
                if (measureNumberSet.contains(fieldName)) {
                    List<CompareTypeDto> compareTypeDTOs = (List<CompareTypeDto>) FAFUtils.cast(allFilterColumn.get("compareTypes"));
                    compareTypeDTOs.removeIf(dto -> ArrayUtils.contains(removeTypes, dto.getId()));
                }
                finalFilterColumns.add(allFilterColumn);
            }
        }
        return finalFilterColumns;
    }

    /**
     * @description 点击明细弹出当前汇总数所查明细表单，或数据校审穿透表单
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
        try {
            if (!validateModelTable()) {
                return;
            }
            String fieldName = clickEvent.getFieldName();
            DynamicObject rowData = clickEvent.getRowData();
            ReportQueryParam queryParam = getQueryParam();
            long modelId = getFilterModelId();
            long summaryId = rowData.getLong("id");
            if ("field_review_detail".equals(fieldName)) {
                // Stops without opening anything when checkSummaryDetailsExist returns false for
                // this model and summary row.
                if (!PADataReviewHelper.checkSummaryDetailsExist(this.getView(), modelId, summaryId)) {
                    return;
                }
                FilterItemInfo shownumber = queryParam.getFilter().getFilterItem("shownumber");
                // A missing shownumber item counts as false, so dimension numbers are not shown in
                // the detail form.
                boolean showDimNumber = shownumber != null && shownumber.getBoolean();
                String dataRange = getFilterDataRange();
                FAFDataQueryDetailDTO queryDetailDTO = new FAFDataQueryDetailDTO();
                queryDetailDTO.setModelId(modelId);
                queryDetailDTO.setSummaryId(summaryId);
                queryDetailDTO.setShowNumber(showDimNumber);
                queryDetailDTO.setDataRange(dataRange);
                FAFDataQueryDetailFormPlugin.showForm(this, queryDetailDTO);
            } else {
                // 校审穿透
                PADataReviewHelper.showDataReviewForm(getView(), modelId, summaryId, fieldName);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Checks the model of the last executed query, and shows the same build-table tip that
     * initFilterGrid shows.
     */
    private boolean validateModelTable() {
        long modelId = getFilterModelId();
        if (!ModelTableHelper.isTableCreated(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "FAFDataQueryReviewFormPlugin_14", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Any failure, such as no query parameters yet, a missing filter item or an empty model value,
     * is swallowed and gives 0, which callers read as no model.
     */
    private long getFilterModelId() {
        long modelId = 0L;
        try {
            modelId = ((DynamicObject) getQueryParam().getFilter().getFilterItem(ANA_MODEL).getValue()).getLong("id");
        } catch (Exception ignore) {
        }
        return modelId;
    }

    /**
     * Returns "" when reading the value throws; a present item with no value can still return
     * null. Callers compare with SOURCE's code using the constant's equals, so both null and ""
     * count as not SOURCE.
     */
    private String getFilterDataRange() {
        try {
            return (String) getQueryParam().getFilter().getFilterItem("datarange").getValue();
        } catch (Exception ignore) {
            return "";
        }
    }


    /**
     * 显示取数查看表单
     *
     * @param formPlugin 表单插件
     * @param dto        dto中仅需传递指定参数
     */
    public static void showForm(AbstractFormPlugin formPlugin, FAFDataQueryReviewFormPluginDTO dto) {
        try {
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setFormId(FAFDataQueryReviewFormPlugin.FORMID);
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            reportShowParameter.setLinkQuery(true);
            reportShowParameter.getCustomParams().put(ANA_SYSTEM, dto.getSystemId());
            reportShowParameter.getCustomParams().put(ANA_MODEL, dto.getModelId());
            reportShowParameter.getCustomParams().put(ORG, dto.getOrgIds());
            reportShowParameter.getCustomParams().put(PERIOD, dto.getPeriodId());
            reportShowParameter.getCustomParams().put(DATE_RANGE_START, dto.getStartDate());
            reportShowParameter.getCustomParams().put(DATE_RANGE_END, dto.getEndDate());
            reportShowParameter.getCustomParams().put(ACCOUNT_STORAGE, dto.getAccountIds());
            reportShowParameter.getCustomParams().put(ORIGIN_FILTER_JSON, dto.getOriginFilterJson());
            reportShowParameter.getCustomParams().put(FILTER_GRID_COLUMN, dto.getFilterGridColumn());
            reportShowParameter.getCustomParams().put(AUTO_SEARCH, dto.isAutoSearch());
            formPlugin.getView().showForm(reportShowParameter);
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        try {
            if ("account".equals(clickKey)) {
                clickSetAccountVal();
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * The picker opens only when a model is chosen and its account dimension is basedata-type with
     * a source entity. It lists that entity under the dimension's own F7 filter and receives the
     * ids already stored in ACCOUNT_STORAGE.
     */
    public void clickSetAccountVal() {
        String valuetext = (String) getModel().getValue(ACCOUNT_STORAGE);
        Long modelId = (Long) getModel().getValue("anamodel_id");
        if (FAFUtils.idIsNull(modelId)) {
            return;
        }
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(modelId);
        Dimension accountDim = analysisModelDimension.getAccountDim();
        if (accountDim == null) {
            return;
        }
        if (accountDim.getDimensionType().isDataBaseType() && StringUtils.isNotEmpty(accountDim.getSrcEntityNum())) {
            QFilter f7QFilter = FAFDataQueryHelper.getDimensionF7SelectQFilter(accountDim.getDimensionDy());
            showF7FilterForm(accountDim.getSrcEntityNum(), f7QFilter, valuetext);
        }
    }

    /**
     * The filter is added to the list's QFilters only when not null. The ACTION_SET_ACCOUNT
     * callback routes the picker's result to closedCallBack.
     */
    private void showF7FilterForm(String formId, QFilter filter, String valuetext) {
        ListShowParameter lsf = BaseDataUtil.createF7ShowParameter(formId, true, valuetext);
        if (filter != null) {
            ListFilterParameter lfp = lsf.getListFilterParameter();
            lfp.getQFilters().add(filter);
        }
        lsf.setCloseCallBack(new CloseCallBack(this, ACTION_SET_ACCOUNT));
        getView().showForm(lsf);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        try {
            if (ACTION_SET_ACCOUNT.equals(actionId)) {
                TagTextFiledData filedData = new TagTextFiledData(ACCOUNT, ACCOUNT_STORAGE);
                filedData.callBackValue(evt.getReturnData());
                filedData.fillValue(getModel());
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent selectEvent) {
        String fieldKey = selectEvent.getProperty().getName();
        try {
            if (ORG.equals(fieldKey) || BD_PERIOD.equals(fieldKey) || PA_PERIOD.equals(fieldKey)) {
                Long anaModelId = (Long) this.getModel().getValue("anamodel_id");
                if (anaModelId == null || anaModelId == 0L) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "FAFDataQueryReviewFormPlugin_2", "macc-faf-formplugin", new Object[0]));
                    selectEvent.setCancel(true);
                    return;
                }
                AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(anaModelId);
                QFilter qfilter = null;
                Dimension dimension = null;
                if (ORG.equals(fieldKey)) {
                    OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet(FORMID, "faf");
                    if (permOrgResult.hasAllOrgPerm()) {
                        // With permission on all organizations an always-true condition is added,
                        // so no organization is excluded.
                        qfilter = QFilter.of("1=1");
                    } else {
                        qfilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                    }
                } else if (BD_PERIOD.equals(fieldKey) || PA_PERIOD.equals(fieldKey)) {
                    dimension = analysisModelDimension.getPeriodDim();
                    String periodFieldNumber = getPeriodFieldNumber(dimension);
                    if (fieldKey.equals(periodFieldNumber)) {
                        qfilter = FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension.getDimensionDy());
                    }
                }

                if (qfilter != null) {
                    selectEvent.getCustomQFilters().add(qfilter);
                }

            } else if (ANA_MODEL.equals(fieldKey)) {
                //进一步过滤模型，只能选择已经建表的模型
                DynamicObject anaSystem = (DynamicObject) getModel().getValue(ANA_SYSTEM);
                if (anaSystem != null) {
                    QFilter systemFilter = new QFilter("analysis_system", "=", anaSystem.getLong("id"));
                    QFilter tableFilter = ModelTableHelper.tableCreatedQFilter();
                    ListShowParameter showParameter = (ListShowParameter) selectEvent.getFormShowParameter();
                    // Sets the list's filter to the combined system and table condition, so only
                    // models of the chosen system that already have a data table appear.
                    showParameter.getListFilterParameter().setFilter(systemFilter.and(tableFilter));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "FAFDataQueryReviewFormPlugin_15", "macc-faf-formplugin", new Object[0]));
                    selectEvent.setCancel(true);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * 查询筛选需要根据类型进行过滤
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent selectEvent) {
        try {
            String[] fieldNameSplit = selectEvent.getFieldName().split("\\.");
            if (fieldNameSplit.length == 2) {
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension",
                        new QFilter[]{
                                new QFilter("number", "=", fieldNameSplit[0]),
                                new QFilter("system", "=", getModel().getValue("anasystem_id"))
                        });
                QFilter filter = null;
                ImportSystemSourceTypeEnum systemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
                switch (systemSourceTypeEnum) {
                    case BCM:
                    case EPM:
                        DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(
                                M.objectArraylist(dimension.getLong("id")), systemSourceTypeEnum);
                        if (!kd.bos.util.CollectionUtils.isEmpty(dimensionMappings)) {
                            filter = new QFilter("model.id", "=", dimensionMappings.get(0).getLong("immodel"))
                                    .and(new QFilter("dimension", "=", dimensionMappings.get(0).getLong("imdimension")));
                        }
                        break;
                    case NEW:
                        filter = FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension);
                        break;
                    default:
                        break;
                }
                selectEvent.getCustomQFilters().add(filter);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Rebuilds the grid condition for a drill-through. It clears the rows of the grid's current
     * condition, copies each row from originFilterJson into a new SimpleFilterRow, then adds one
     * row for each entry of filterGridColumnJson that has values, and writes the condition back
     * with SetValue. Any exception is only logged, so the user sees no tip.
     */
    private void buildCommonFilter(String originFilterJson, String filterGridColumnJson) {
        try {
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            // 清除common filter控件原有汇总表条件
            filterRow.clear();
            if (StringUtils.isNotEmpty(originFilterJson)) {
                // The old condition's FilterValue objects are reused, not rebuilt; only their ids
                // are cleared before they are attached to the new rows.
                FilterCondition originFilterCondition = (FilterCondition) SerializationUtils.fromJsonString(originFilterJson, FilterCondition.class);
                List<SimpleFilterRow> originFilterRow = originFilterCondition.getFilterRow();
                if (originFilterRow != null && !originFilterRow.isEmpty()) {
                    for (SimpleFilterRow simpleFilterRow : originFilterRow) {
                        SimpleFilterRow newCopyValueFilter = new SimpleFilterRow();
                        List<FilterValue> filterValueList = simpleFilterRow.getValue();
                        if (filterValueList != null && !filterValueList.isEmpty()) {
                            for (FilterValue filterValue : filterValueList) {
                                filterValue.setId(null);
                            }
                            newCopyValueFilter.setValue(filterValueList);
                        }
                        newCopyValueFilter.setLogic(simpleFilterRow.getLogic());
                        newCopyValueFilter.setFieldName(simpleFilterRow.getFieldName());
                        newCopyValueFilter.setCompareType(simpleFilterRow.getCompareType());
                        newCopyValueFilter.setCompareTypeDesc(simpleFilterRow.getCompareTypeDesc());
                        newCopyValueFilter.setEntityNumber(simpleFilterRow.getEntityNumber());
                        newCopyValueFilter.setLeftBracket(simpleFilterRow.getLeftBracket());
                        newCopyValueFilter.setRightBracket(simpleFilterRow.getRightBracket());
                        filterRow.add(newCopyValueFilter);
                    }
                }
            }
            if (StringUtils.isNotEmpty(filterGridColumnJson)) {
                // Each entry maps a grid field name to a tuple of the dimension type and its
                // member values; the TypeReference keeps these generic types during parsing.
                Map<String, Tuple<DimensionTypeEnum, List<Object>>> filterGridColumn = JSON.parseObject(filterGridColumnJson, new TypeReference<Map<String, Tuple<DimensionTypeEnum, List<Object>>>>() {
                });
                if (filterGridColumn != null && !filterGridColumn.isEmpty()) {
                    for (Map.Entry<String, Tuple<DimensionTypeEnum, List<Object>>> entry : filterGridColumn.entrySet()) {
                        String key = entry.getKey();
                        Tuple<DimensionTypeEnum, List<Object>> typeAndMember = entry.getValue();
                        List<Object> dimensionValueList = typeAndMember.item2;
                        if (dimensionValueList != null && !dimensionValueList.isEmpty()) {
                            SimpleFilterRow simpleFilterRow = new SimpleFilterRow();
                            simpleFilterRow.setLogic("0");
                            // 基础资料和辅助资料的字段过滤需要添加.number后缀
                            switch (typeAndMember.item1) {
                                case DATABASE:
                                case ASSISTANTDATA:
                                    simpleFilterRow.setFieldName(key + '.' + "number");
                                    break;
                                default:
                                    simpleFilterRow.setFieldName(key);
                                    break;
                            }
                            // DENUMS types get the checkbox variants of each compare type. For
                            // example, (DATABASE, ["A","B"]) on key "dim" becomes field
                            // "dim.number" with IN and two values. A single "null" string becomes
                            // an ISNULL row with no value, and any other single value becomes
                            // EQUAL with one value.
                            if (dimensionValueList.size() > 1) {
                                // 有多个成员值的情况，相对应过滤类型需要为：In 和 Checkboxin
                                simpleFilterRow.setCompareType(DimensionTypeEnum.DENUMS == typeAndMember.item1 ? CompareTypeEnum.CHECKBOXIN.getId() : CompareTypeEnum.IN.getId());
                                List<FilterValue> valueList = new ArrayList<>(dimensionValueList.size());
                                for (Object obj : dimensionValueList) {
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue(obj);
                                    valueList.add(filterValue);
                                }
                                simpleFilterRow.setValue(valueList);
                            } else {
                                if ("null".equals(dimensionValueList.get(0))) {
                                    // 成员值为"null"字符串时按空值处理，过滤类型需要为：
                                    // isnull 或 combobox_isnull
                                    simpleFilterRow.setCompareType(DimensionTypeEnum.DENUMS == typeAndMember.item1 ? CompareTypeEnum.COMBOBOXISNULL.getId() : CompareTypeEnum.ISNULL.getId());
                                } else {
                                    // 只有一个成员值的情况，相对应过滤类型需要为：Equal 和 Checkboxequal
                                    simpleFilterRow.setCompareType(DimensionTypeEnum.DENUMS == typeAndMember.item1 ? CompareTypeEnum.CHECKBOXEQUAL.getId() : CompareTypeEnum.EQUAL.getId());
                                    FilterValue filterValue = new FilterValue();
                                    filterValue.setValue(dimensionValueList.get(0));
                                    List<FilterValue> valueList = new ArrayList<>(1);
                                    valueList.add(filterValue);
                                    simpleFilterRow.setValue(valueList);
                                }
                            }
                            filterRow.add(simpleFilterRow);
                        }
                    }
                }
            }
            // Writes the changed condition back to the grid so the rebuilt rows are applied.
            filterGrid.SetValue(filterCondition);
        } catch (Exception e) {
            logger.error("FAFDataQueryReviewFormPlugin build common filter error", e);
        }
    }

    /**
     * Non-basedata period types always give bdperiod. For basedata types the source entity
     * decides: bd_period gives bdperiod and pa_analysisperiod gives paperiod; any other source
     * throws a KDBizException, so callers such as setQueryControlVisible and verifyQuery fail on
     * it.
     */
    public static String getPeriodFieldNumber(Dimension periodDim) {
        String periodFieldNumber = BD_PERIOD;
        if (periodDim.getDimensionType().isDataBaseType()) {
            String srcEntityNum = periodDim.getSrcEntityNum();
            switch (srcEntityNum) {
                case "bd_period":
                    periodFieldNumber = BD_PERIOD;
                    break;
                case "pa_analysisperiod":
                    periodFieldNumber = PA_PERIOD;
                    break;
                default:
                    throw new KDBizException("period type error");
            }
        }
        return periodFieldNumber;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        try {
            String bizAppId = ShowFormHelper.getBizAppId(args.getFormShowParameter());
            String formId = args.getFormShowParameter().getFormId();
            LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId,formId);
            boolean hasLicense = checkResult.getHasLicense();
            args.setCancel(!hasLicense);
            args.setCancelMessage(checkResult.getMsg());
            args.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * True only when the show parameter carries a ReportQueryParam whose custom parameters contain
     * the key "from_linkquery"; the key's value is never read, so its presence alone counts.
     */
    private boolean isLinkQuery() {
        ReportShowParameter fsp = (ReportShowParameter) getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = fsp.getReportQueryParam();
        if (reportQueryParam != null) {
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            return customParam.containsKey("from_linkquery");
        } else {
            return false;
        }
    }
}
