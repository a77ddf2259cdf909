/*
 * Backs the report query form. The user picks a report definition, one or more organisations and a
 * period, and the form turns these into query filters. The model fields "report", "org", "period"
 * and "showcount" and the page cache hold the shared state. registerListener wires the report F7
 * and the report list's hyperlinks to this class. verifyQuery checks the inputs, builds period,
 * organisation and filter-grid QFilters, shows and caches a search summary and writes an operation
 * log. packageData formats each numeric cell with its measure's precision. hyperLinkClick decodes
 * a clicked cell into dimension members and opens the data query review form filtered to them, and
 * preOpenForm blocks opening without a licence.
 */
package kd.macc.faf.report;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.FAFAbstactModelReport;
import kd.macc.faf.FAFReportDynFieldClass;
import kd.macc.faf.bservice.F7LimitCountValidator;
import kd.macc.faf.common.OpLogProxy;
import kd.macc.faf.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.macc.faf.dataquery.query.FAFDataQueryReviewFormPlugin;
import kd.macc.faf.datareview.FAFCustomReportFilter;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.FAFMeasureHelper;
import kd.macc.faf.helper.ReportPublishDataHelper;
import kd.macc.faf.util.CalculateUtils;
import kd.macc.faf.util.LicenseUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 自定义模型能力-报表查询主界面
 */
public class FAFReportShowFormPlugin extends FAFAbstactModelReport implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * 不需要格式化的字段
     */
    String[] excludeFormatField = new String[]{"fseq", "report_item"};
    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(FAFReportShowFormPlugin.class);

    /**
     * Runs the inherited new-data setup first, then asks the base class to build the period field
     * for the DATABASE dimension type, so a fresh form has its period control ready before the
     * user enters anything.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildPeriod(DimensionTypeEnum.DATABASE);
    }

    /**
     * Hands the base class the field keys it works with: "report", "org", a null third key,
     * "period" and "daterange". Organisation permission checking is switched off for this form.
     */
    public FAFReportShowFormPlugin() {
        super("report", "org", null, "period", "daterange");
        setOrgNeedAuthority(false);
    }

    /**
     * Enforces the organisation count limit as soon as the selection changes. If the new
     * multi-selection is larger than the validator's count, the previous selection is restored
     * when it held at most 100 entries, and otherwise the field is cleared. In either case a tip
     * shows the limit. For example, with a count of 50, picking 60 organisations after a previous
     * choice of 30 puts the 30 back.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Only multi-select values arrive as a Collection, so single values and other fields skip
        // the limit check.
        if ("org".equals(name) && newValue instanceof Collection) {
            Collection<?> collection = (Collection<?>) newValue;
            // 控制可选可多选的条数
            F7LimitCountValidator validator = new F7LimitCountValidator("reportqueryorglimit", 200, 1, 20);
            if (collection.size() > validator.getCount()) {
                // The old value is cast to DynamicObjectCollection, which assumes the previous org
                // value is always that collection type when it is not null.
                if (oldValue != null && ((DynamicObjectCollection) oldValue).size() <= 100) {
                    getModel().setValue("org", oldValue);
                } else {
                    getModel().setValue("org", null);
                }
                getView().showTipNotification(String.format(ResManager.loadKDString("最多选取%s个组织进行报表查询，请重新选择。", "FAFReportShowFormPlugin_17", "macc-faf-formplugin"), validator.getCount()));
            }
        }
    }

    /**
     * Registers this plugin twice, as the report field's before-F7 listener and as the report
     * list's hyperlink listener, so beforeF7Select and hyperLinkClick receive those events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IReportView view = this.getView();
        final BasedataEdit cacheModeCheck = (BasedataEdit) view.getControl("report");
        cacheModeCheck.addBeforeF7SelectListener(this);
        ReportList reportList = view.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    /**
     * Lets the base class handle its own fields first. Only the "report" field then gets the
     * per-user permission filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String fieldKey = evt.getProperty().getName();
        if ("report".equals(fieldKey)) {
            addRoleAndUserPermission(evt);
        }
    }

    /**
     * Follows the chain selected report → its analysis_model → that model's primary key. It
     * returns null when either link is missing, and it casts the key to Long.
     */
    @Override
    public Long getModelPkID() {
        DynamicObject report = (DynamicObject) this.getModel().getValue("report");
        if (report == null) {
            return null;
        }
        DynamicObject analysisModel = report.getDynamicObject("analysis_model");
        if (analysisModel == null) {
            return null;
        }
        return (Long) analysisModel.getPkValue();
    }

    /**
     * Derives the analysis system from the model id returned by getModelPkID, reading the model
     * through the cache. It returns null when no report or model is chosen or nothing is found in
     * the cache.
     */
    @Override
    public Long getSystemId() {
        Long modelId = this.getModelPkID();
        if (modelId != null) {
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
            if (analysisModel != null) {
                return analysisModel.getLong("analysis_system_id");
            }
        }
        return null;
    }

    /**
     * Gives the custom filter a function that maps the selected report to its analysis model. A
     * null report maps to null, so the filter can tell when nothing is selected yet.
     */
    @Override
    public ReportFilter getPaCustomReportFilter(ReportFilter control) {
        return new FAFCustomReportFilter(this, control, dynamicObject -> {
            if (dynamicObject == null) {
                return null;
            }
            return dynamicObject.getDynamicObject("analysis_model");
        });
    }

    /**
     * Blocks any period, organisation or account F7 until a report is chosen. Once one is, it adds
     * to the list's existing filters the QFilters stored in the map under the clicked control's
     * key; a key with no entry adds nothing.
     */
    @Override
    public void beforeSelectPeriodOrOrgOrAccount(String fieldKey, Map<String, QFilter[]> map, BeforeF7SelectEvent evt) {
        DynamicObject report = (DynamicObject) this.getModel().getValue("report");
        if (report == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择报表。", "FAFReportShowFormPlugin_1", "macc-faf-formplugin"));
            evt.setCancel(true);
        } else {
            BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
            String name = basedataEdit.getKey();
            QFilter[] qFilters = map.get(name);
            if (qFilters != null) {
                ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                for (QFilter qFilter : qFilters) {
                    listFilterParameter.getQFilters().add(qFilter);
                }
            }
        }
    }

    /**
     * Reads the model table number from the page cache under "tablenumber", so it reflects
     * whatever value was last stored there for this page.
     */
    @Override
    protected String getModelTableNumber() {
        return this.getPageCache().get("tablenumber");
    }

    /**
     * 添加权限角色过滤
     *
     * @param beforeF7SelectEvent
     */
    private void addRoleAndUserPermission(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Restricts the report F7 list to report definitions the current user id is allowed to
        // see, using the permission QFilter from ReportPublishDataHelper.
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        param.getListFilterParameter().setFilter(ReportPublishDataHelper.getPermQFilterByUserId(RequestContext.get().getCurrUserId()));
    }

    /**
     * Validates the query and prepares it. First all empty required inputs are gathered into one
     * tip, then the base check runs, then filters and the search summary are built. Returning
     * false stops the query, and any exception is turned into a business exception.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        try {
            // Collects the period, organisation and filter-grid QFilters in that order. The list
            // later replaces the query parameter's QFilters.
            List<QFilter> filterList = new ArrayList<>(3);
            DynamicObject report = (DynamicObject) model.getValue("report");
            DynamicObjectCollection orgDynamic = (DynamicObjectCollection) model.getValue("org");
            List<String> nullFilter = new ArrayList<>(3);
            if (report == null) {
                List<String> valid = Collections.singletonList("report");
                // Builds the quoted display name of the report control from its locale value. The
                // single-element list keeps the joining code ready for more field keys.
                String collect = valid.stream().map(s -> String.format("\"%s\"", ((FieldEdit) this.getControl(s)).getDisplayName().getLocaleValue())).collect(Collectors.joining("、"));
                nullFilter.add(collect);
            }

            FAFReportDynFieldClass.AbstractPeriod<?> abstractPeriod = getCurrentDimensionType();
            Object value = abstractPeriod.getValue();
            // A missing period is reported only when the current period control is marked as
            // must-input.
            if (value == null && abstractPeriod.isMustInput()) {
                nullFilter.add("\"" + abstractPeriod.getControlName() + "\"");
            }

            // The org value is read as a collection and only its emptiness is checked, so an empty
            // selection adds the quoted organisation label to the missing list.
            if (orgDynamic.isEmpty()) {
                nullFilter.add(ResManager.loadKDString("\"组织\"", "FAFReportShowFormPlugin_16", "macc-faf-formplugin"));
            }
            // For example, with no report and no organisation the tip lists both labels joined by
            // "、" and the query is refused.
            if (!CollectionUtils.isEmpty(nullFilter)) {
                view.showTipNotification(String.format(ResManager.loadKDString("请按要求填写%s。", "FAFReportShowFormPlugin_3", "macc-faf-formplugin"), StringUtils.join(nullFilter, "、")));
                return false;
            }
            // This also refuses the query without a tip when the period is optional but left
            // empty, because the earlier check only reports must-input periods.
            if (report == null || value == null) {
                return false;
            } else {
                // The base class check runs only after the local required-field checks have
                // passed.
                if (!super.verifyQuery(queryParam)) {
                    return false;
                }
                // Reads the analysis model from the cache by the report's analysis_model_id. Its
                // dimension entries decide which fields the period and organisation filters use.
                Long analysisModelObj_id = report.getLong("analysis_model_id");
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelObj_id, "pa_analysismodel");
                // The report's id string is used as the sort info of the query.
                queryParam.setSortInfo(report.get("id").toString());

                // 期间
                String periodNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream().filter(p -> DimensionNecessityEnum.PERIOD.getCode().equals(p.getString("necessity_dim"))).map(p -> p.getDynamicObject("dimension").getString("number")).findFirst().orElse(null);
                // The period filter targets the first dimension whose necessity is PERIOD. When
                // the model has none, null is passed as the field number.
                filterList.add(abstractPeriod.getQFilter(periodNumber));
                // 组织
                String orgNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream().filter(p -> DimensionNecessityEnum.ORG.getCode().equals(p.getString("necessity_dim"))).map(p -> p.getDynamicObject("dimension").getString("number")).findFirst().orElse(null);
                // Filters the model's ORG dimension field with "in" on the selected organisations'
                // primary keys. Collecting into a set drops duplicate ids.
                if (!CollectionUtils.isEmpty(orgDynamic)) {
                    // 控制可选可多选的条数
                    F7LimitCountValidator validator = new F7LimitCountValidator("reportqueryorglimit", 200, 1, 20);
                    // Checks the same count limit again at query time and refuses the query with
                    // the same tip when the selection is too large.
                    if (orgDynamic.size() > validator.getCount()) {
                        view.showTipNotification(String.format(ResManager.loadKDString("最多选取%s个组织进行报表查询，请重新选择。", "FAFReportShowFormPlugin_17", "macc-faf-formplugin"), validator.getCount()));
                        return false;
                    }
                    filterList.add(new QFilter(orgNumber, "in", orgDynamic.stream().map(p -> p.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet())));
                }

                // 获取过滤器数据
                FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
                // The filter grid is optional; when the control is absent only the period and
                // organisation filters apply.
                if (filterGrid != null) {
                    FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                    FilterCondition fc = filterGridState.getFilterCondition();
                    // 额外过滤行
                    List<SimpleFilterRow> filterRow = fc.getFilterRow();
                    // Extra rows are only compiled when the user entered some, which avoids
                    // loading the model's business metadata otherwise.
                    if (filterRow != null && !filterRow.isEmpty()) {
                        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModelObj);
                        // 按模型汇总表构建过滤条件
                        String summaryEntityNum = modelBusinessDynamic.getTableNumber();
                        // Builds the filter against the model's summary table entity, so the
                        // grid's field keys are resolved in that entity's metadata.
                        MainEntityType dataType = EntityMetadataCache.getDataEntityType(summaryEntityNum);
                        FilterBuilder filterBuilder = new FilterBuilder(dataType, fc, model);
                        filterBuilder.buildFilter(false);
                        FilterObject fo = filterBuilder.getFilterObject();
                        // Stores the built filter string back on the grid's condition before
                        // adding the matching QFilter to the list.
                        fc.setFilter(fo.getFilter());
                        filterList.add(filterBuilder.getQFilter());
                    }
                }

                // Puts the collected filters onto the query's FilterInfo, and passes the
                // "showcount" field value through the custom parameters.
                FilterInfo filterInfo = queryParam.getFilter();
                filterInfo.setQFilters(filterList);
                queryParam.setFilter(filterInfo);
                queryParam.getCustomParam().put("showcount", model.getValue("showcount"));

                // Builds a readable summary such as "Report: name;  Period: message;  Org: A，B;".
                // The summary is cached as "searchCondition" and pushed to the filter panel.
                StringBuilder sb = new StringBuilder();
                sb.append(new LocaleString(ResManager.loadKDString("报表", "FAFReportShowFormPlugin_2", "macc-faf-formplugin")).toString())
                        .append("：").append(((DynamicObject) model.getValue("report")).getString("name")).append("；  ");
                sb.append(abstractPeriod.getControlName()).append("：").append(abstractPeriod.getQFilterShowMessage()).append("；  ");
                String zz = orgDynamic.stream().map(p -> (DynamicObject) p.get("fbasedataid")).map(p -> p.getString("name")).collect(Collectors.joining("，"));
                // The organisation segment is left out when the joined organisation names are
                // empty.
                if (StringUtils.isNotEmpty(zz)) {
                    sb.append(new LocaleString(ResManager.loadKDString("组织", "FAFReportShowFormPlugin_7", "macc-faf-formplugin")).toString())
                            .append("：").append(zz).append("；  ");
                }
                String msg = sb.toString();
                IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
                IPageCache pageCache = this.getPageCache();
                pageCache.put("searchCondition", msg);
                // Sends the summary to the client's "reportfilterap" control through its
                // updateSearchCondition method before that control is invoked.
                clientViewProxy.preInvokeControlMethod("reportfilterap", "updateSearchCondition", new Object[]{msg});

                // 操作日志
                saveOperLog("query", new MultiLangEnumBridge(ResManager.loadKDString("查询", "FAFReportShowFormPlugin_11", "macc-faf-formplugin"), "FAFReportShowFormPlugin_8", "macc-faf-formplugin"));

                // Returned only after the filters, the summary and the operation log are all in
                // place.
                return true;
            }
        } catch (Exception e) {
            // Any failure in validation or filter building is rethrown as a business exception
            // through the helper. The false return is reached only if the helper returns normally.
            PluginExceptionHelper.throwKDBizException(e);
            return false;
        }
    }

    /**
     * Export leaves the columns and data unchanged and only records an "export" operation log. A
     * logging failure becomes a business exception.
     */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        try {
            // 操作日志
            saveOperLog("export", new MultiLangEnumBridge(ResManager.loadKDString("导出", "FAFReportShowFormPlugin_12", "macc-faf-formplugin"), "FAFReportShowFormPlugin_9", "macc-faf-formplugin"));
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Writes an operation log describing the current report number, the period filter message and,
     * when organisations are selected, their numbers. For example, organisations numbered A01 and
     * A02 use the three-argument template with "A01，A02" as the third argument. With no
     * organisations the two-argument template is used.
     */
    private void saveOperLog(String opKey, MultiLangEnumBridge opNameBridge) {
        IDataModel model = this.getModel();
        FAFReportDynFieldClass.AbstractPeriod<?> abstractPeriod = getCurrentDimensionType();
        DynamicObjectCollection orgDynamic = (DynamicObjectCollection) model.getValue("org");
        String zznumber = orgDynamic.stream().map(p -> (DynamicObject) p.get("fbasedataid")).map(p -> p.getString("number")).collect(Collectors.joining("，"));
        MultiLangEnumBridge opDescBridge = null;
        String[] opDescArgs = null;
        if (StringUtils.isEmpty(zznumber)) {
            opDescBridge = new MultiLangEnumBridge(ResManager.loadKDString("报表：%1$s，期间：%2$s", "FAFReportShowFormPlugin_13", "macc-faf-formplugin"), "FAFReportShowFormPlugin_11", "macc-faf-formplugin");
            opDescArgs = new String[]{((DynamicObject) model.getValue("report")).getString("number"), abstractPeriod.getQFilterShowMessage()};
        } else {
            opDescBridge = new MultiLangEnumBridge(ResManager.loadKDString("报表：%1$s，期间：%2$s，组织：%3$s", "FAFReportShowFormPlugin_14", "macc-faf-formplugin"), "FAFReportShowFormPlugin_12", "macc-faf-formplugin");
            opDescArgs = new String[]{((DynamicObject) model.getValue("report")).getString("number"), abstractPeriod.getQFilterShowMessage(), zznumber};
        }
        // Creates the log for the view's entity id, then sets the operation key and name and the
        // formatted description before saving.
        OpLogProxy.create(getView().getEntityId()).setOpName(opKey, opNameBridge).setOpDesc(opDescBridge, opDescArgs).saveLog();
    }

    /**
     * Formats each report cell by its measure's precision. It reads the first measure's show order
     * to find which part of the compound field key names the measure, then loads the analysis
     * model's measures to get a scale map. Both objects are read from the cache on every cell.
     */
    public void packageData(PackageDataEvent e) {
        // Only sources that are ReportColumn instances are formatted; other packaging events pass
        // through unchanged.
        if (ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {
            DynamicObject report = (DynamicObject) this.getModel().getValue("report");
            // The selected report is dereferenced directly, so this assumes a report is chosen
            // while the list is being packaged.
            DynamicObject analysisModel = report.getDynamicObject("analysis_model");
            // 通过报表模型,去获取精度
            Map<String, Integer> collect = new HashMap<>(0);
            String showorder = "";
            try {
                DynamicObject loadReport = BusinessDataServiceHelper.loadSingleFromCache(report.get("id"), "pa_reportdefinition");
                // 获取报表第一度量的显示顺序
                DynamicObjectCollection measureEntry = loadReport.getDynamicObjectCollection("measureentry");
                // Without measure entries, showorder stays "" and the scale map stays empty. Every
                // formatted cell then takes the measure from the last key segment and falls back
                // to 2 decimals.
                if (measureEntry != null && !measureEntry.isEmpty()) {
                    showorder = measureEntry.get(0).getString("showorder");

                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(analysisModel.get("id"), "pa_analysismodel");
                    List<String> measureNumberList = dynamicObject.getDynamicObjectCollection("measure_entry").stream().map(x -> x.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
                    collect = FAFMeasureHelper.getMeasureScaleMap(dynamicObject.getLong("analysis_system_id"), measureNumberList);
                }
            } catch (Exception ex) {
                // Loading or scale errors are logged with their cause and replaced by a localized
                // business exception, which aborts packaging.
                logger.error("FAFReportShowFormPlugin precision analysis error", ex);
                throw new KDBizException(ResManager.loadKDString("模型解析自定义精度失败。", "FAFReportShowFormPlugin_10", "macc-faf-formplugin"));
            }

            String key = ((ReportColumn) e.getSource()).getFieldKey();
            String value = e.getRowData().getString(key);
            // Empty values and the excluded sequence and report-item columns keep their raw text.
            if (StringUtils.isNotEmpty(value) && !ArrayUtils.contains(excludeFormatField, key)) {
                // Field keys join their parts with "!,!". When showorder is "0" the measure comes
                // first, otherwise it comes last. For example, the key "D01!,!AMT" with showorder
                // "1" gives the measure AMT.
                String[] keySplit = key.split("!,!");
                String measureField;
                if ("0".equals(showorder)) {
                    // 当前字段为行度量[度量在前]
                    measureField = keySplit[0];
                } else {
                    measureField = keySplit[keySplit.length - 1];
                }
                // 如果没有找到该度量, 默认2位精度
                int precision = collect.get(measureField) != null ? collect.get(measureField) : 2;
                // Builds "#,##0" plus a point and one zero per decimal. Precision 3 gives
                // "#,##0.000", and precision 0 gives "#,##0" with no decimal point.
                StringBuilder precisionFormat = new StringBuilder("#,##0");
                for (int i = 0; i < precision; i++) {
                    if (i == 0) {
                        precisionFormat.append(".");
                    }
                    precisionFormat.append("0");
                }
                // The cell text must parse as a number, otherwise the constructor throws. For
                // example, "1234.5678" at precision 3 rounds half-up to 1234.568 and is shown as
                // "1,234.568".
                BigDecimal bigDecimal = new BigDecimal(value);
                bigDecimal = bigDecimal.setScale(precision, RoundingMode.HALF_UP);
                DecimalFormat decimalFormat = new DecimalFormat(precisionFormat.toString());
                e.setFormatValue(decimalFormat.format(bigDecimal));
            }
        }
    }

    /**
     * Drills down from a clicked report cell. It maps the link field back to a row property, reads
     * the report's row, column and measure entries and the model's org, period and account
     * dimensions, and collects the members that apply to the cell. It then opens the data query
     * review form. Errors are logged and the click does nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取超链接字段对应的属性名称
        String hyperLinkFieldName = hyperLinkClickEvent.getFieldName();
        DataEntityPropertyCollection properties = hyperLinkClickEvent.getRowData().getDynamicObjectType().getProperties();
        String fieldName = null;
        for (IDataEntityProperty property : properties) {
            // Hyperlink field names use underscores where property names have dots. For example,
            // property "a.b" matches the link field "a_b".
            String afterReplaceFieldName = property.getName().replaceAll("\\.", "_");
            if (afterReplaceFieldName.equals(hyperLinkFieldName)) {
                fieldName = property.getName();
                break;
            }
        }
        logger.info(String.format("FAFReportShowFormPlugin hyperLinkClick fieldName : %s", fieldName));
        // No matching property means the click cannot be decoded, so nothing opens.
        if (fieldName == null) {
            return;
        }
        try {
            IDataModel model = this.getModel();
            // Loads the report definition fresh by the model's "report_id" value, not from the
            // cache.
            DynamicObject reportDefinition = BusinessDataServiceHelper.loadSingle(model.getValue("report_id"), "pa_reportdefinition");
            if (reportDefinition == null) {
                return;
            }
            // 报表行项目分录
            DynamicObjectCollection rowReportItemEntry = reportDefinition.getDynamicObjectCollection("rowentry");
            // 报表列轴分录
            DynamicObjectCollection columnDimEntry = reportDefinition.getDynamicObjectCollection("columnentry");
            // 度量分录
            DynamicObjectCollection measureEntry = reportDefinition.getDynamicObjectCollection("measureentry");

            // Every one of the row, column and measure entries must be non-empty for a drill-down;
            // otherwise the click is ignored.
            if (rowReportItemEntry == null || rowReportItemEntry.isEmpty() || columnDimEntry == null || columnDimEntry.isEmpty() || measureEntry == null || measureEntry.isEmpty()) {
                return;
            }

            // Measures sit after the dimension members in the field key unless the first measure's
            // show order is "0".
            boolean measureAfterDim = true;
            String showOrder = measureEntry.get(0).getString("showorder");
            // 0     度量在前
            // 1     维度在前(默认)
            if ("0".equals(showOrder)) {
                measureAfterDim = false;
            }

            // 模型
            Long modelId = getModelPkID();
            Long systemId = getSystemId();

            // 期间
            Object period = getCurrentDimensionType().getValue();

            // 组织
            Set<Long> orgSet = null;
            // Selected organisations become a set of Long primary keys; the set stays null when
            // none are selected.
            DynamicObjectCollection orgDynamic = (DynamicObjectCollection) model.getValue("org");
            if (orgDynamic != null && !orgDynamic.isEmpty()) {
                orgSet = orgDynamic.stream().map(p -> (Long) p.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            }

            // 科目
            List<Object> accountList = null;

            // 过滤栏
            Map<String, Tuple<DimensionTypeEnum, List<Object>>> filterGridColumn = new LinkedHashMap<>(1);

            // 模型维度
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
            // Reads which dimension numbers fill the organisation, period and account roles. When
            // several rows share a role, the last one wins.
            DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
            String orgField = null;
            String periodField = null;
            String accountField = null;
            if (dimensionEntry != null) {
                for (DynamicObject dimensionRow : dimensionEntry) {
                    String necessityDim = dimensionRow.getString("necessity_dim");
                    DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
                    if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                        orgField = dimension.getString("number");
                    } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                        periodField = dimension.getString("number");
                    } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                        accountField = dimension.getString("number");
                    }
                }
            }

            // 行项目
            // 计算公式
            int rowIndex = hyperLinkClickEvent.getRowIndex() - 1;
            // The row's report item is loaded to read its compute type and formula tag.
            Long reportItemId = rowReportItemEntry.get(rowIndex).getLong("reportitem_id");
            DynamicObject reportItem = BusinessDataServiceHelper.loadSingle(reportItemId, "pa_reportitem");
            // Only compute type "0" with a non-empty formula adds row-level members; other items
            // contribute nothing from the row.
            String computeType = reportItem.getString("comptype");
            String formula = reportItem.getString("formulacom_tag");

            // 公式
            if ("0".equals(computeType) && StringUtils.isNotEmpty(formula)) {
                // 行维度
                Long dimensionId = reportItem.getDynamicObject("group").getLong("dimension_id");
                DynamicObject reportDim = BusinessDataServiceHelper.loadSingle(dimensionId, "pa_dimension");
                DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(reportDim.getString("dimensiontype"));
                String rowDimKey = reportDim.getString("number");
                // 根据计算公式获取汇总项
                Set<String> dimMemberSet = CalculateUtils.getElementFromFormula(formula);
                // 还原公式中转换过的成员编码
                Set<String> restoreDimMemberSet = new HashSet<>(dimMemberSet.size());
                // Each member code taken from the formula is converted back to its stored code
                // before being used as a filter value.
                for (String memberCode : dimMemberSet) {
                    restoreDimMemberSet.add(CalculateUtils.restoreFormulaItem(memberCode, false));
                }
                logger.info(String.format("FAFReportShowFormPlugin dimMemberSet : %s, restoreDimMemberSet : %s", JSON.toJSONString(dimMemberSet), JSON.toJSONString(restoreDimMemberSet)));
                // An account row dimension resolves its codes to primary keys in the source
                // entity. A DATABASE dimension uses its source entity, narrowed by the type field
                // when one is set. An ASSISTANTDATA dimension uses assistant data detail within
                // its group. The row-count argument here is -1, while the column case passes 1.
                if (rowDimKey.equals(accountField)) {
                    // 科目
                    QFilter qFilter = new QFilter("number", "in", restoreDimMemberSet);
                    // For any other dimension type the entity number stays empty when the query
                    // runs.
                    String entityNumber = "";
                    if (DimensionTypeEnum.DATABASE == dimType) {
                        entityNumber = reportDim.getDynamicObject("dimensionsource").getString("number");
                        String typeField = reportDim.getString("typefield");
                        Object groupId = reportDim.get("group_id");
                        if (StringUtils.isNotEmpty(typeField)) {
                            qFilter.and(typeField, "=", groupId);
                        }
                    } else if (DimensionTypeEnum.ASSISTANTDATA == dimType) {
                        entityNumber = "bos_assistantdata_detail";
                        Object groupId = reportDim.get("assistantsource_id");
                        qFilter.and("group", "=", groupId);
                    }
                    accountList = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), null, -1);
                } else if (!(rowDimKey.equals(orgField) || rowDimKey.equals(periodField))) {
                    // 科目、期间、组织外的维度放于过滤器
                    filterGridColumn.put(rowDimKey, Tuple.create(dimType, new ArrayList<>(restoreDimMemberSet)));
                }
            }

            // 列维度
            String[] memberValueAndMeasure = fieldName.split("!,!");
            int memberValueIndex = measureAfterDim ? 0 : 1;
            // Walks the column dimensions in order and moves the segment index forward only for
            // columns judged present in the key. For example, with an organisation column without
            // members but with organisations selected, followed by a DEPT database column, the
            // first segment is skipped and DEPT reads the second one.
            for (DynamicObject dimColumn : columnDimEntry) {
                DynamicObject dimension = dimColumn.getDynamicObject("dimension");
                String dimNumber = dimension.getString("number");
                boolean isNecessityDimension = dimNumber.equals(orgField) || dimNumber.equals(periodField) || dimNumber.equals(accountField);
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
                String memberNumber = dimColumn.getString("membernumber");
                String memberName = dimColumn.getString("membernameencode");
                if (StringUtils.isEmpty(memberName)) {
                    memberName = dimColumn.getString("membername");
                }
                String memberId = dimColumn.getString("memberid");
                // 维度按照特殊字符存的,取出的时候需要解过滤
                boolean dimFieldExist = false;
                // Columns that are neither organisation nor period and are DATABASE or
                // ASSISTANTDATA, and all OTHER or DENUMS columns, are counted as present. This
                // includes a database-type account column.
                if ((!(dimNumber.equals(orgField) || dimNumber.equals(periodField)) && (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.ASSISTANTDATA == dimensionType)) || dimensionType == DimensionTypeEnum.OTHER || dimensionType == DimensionTypeEnum.DENUMS) {
                    // 非 必填维度 字段 依然在报表上
                    dimFieldExist = true;
                } else if (isNecessityDimension && StringUtils.isEmpty(memberName) && StringUtils.isEmpty(memberId) && StringUtils.isEmpty(memberNumber)) {
                    // 必填维度 字段成员都为空
                    if (dimNumber.equals(orgField) && orgSet != null) {
                        // An organisation column counts only when organisations are selected.
                        dimFieldExist = true;
                    } else if (dimNumber.equals(periodField)) {
                        // A period column counts for DATABASE, ASSISTANTDATA or PERIOD types when
                        // the "period" field holds an object or a collection. DATE-type periods
                        // always count.
                        if (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.ASSISTANTDATA == dimensionType || DimensionTypeEnum.PERIOD == dimensionType) {
                            Object fieldObject = model.getValue("period");
                            if (fieldObject instanceof DynamicObjectCollection || fieldObject instanceof DynamicObject) {
                                dimFieldExist = true;
                            }
                        } else if (DimensionTypeEnum.DATE == dimensionType) {
                            // 自定义日期逻辑
                            dimFieldExist = true;
                        }
                    }
                }

                if (dimFieldExist) {
                    // Organisation and period segments use up an index position but are not turned
                    // into filters, since the form's selections already carry them.
                    if (!dimNumber.equals(orgField) && !dimNumber.equals(periodField)) {
                        String convertedMemberCode = memberValueAndMeasure[memberValueIndex];
                        String restoreMemberCode = CalculateUtils.restoreFormulaItem(convertedMemberCode, false);
                        logger.info(String.format("FAFReportShowFormPlugin convertedMemberCode : %s, restoreMemberCode : %s", convertedMemberCode, restoreMemberCode));
                        // An account column resolves its single restored code to primary keys in
                        // the same way as the row case, replacing any account list taken from the
                        // row.
                        if (dimNumber.equals(accountField)) {
                            QFilter qFilter = new QFilter("number", "=", restoreMemberCode);
                            String entityNumber = "";
                            if (DimensionTypeEnum.DATABASE == dimensionType) {
                                entityNumber = dimension.getDynamicObject("dimensionsource").getString("number");
                                String typeField = dimension.getString("typefield");
                                Object groupId = dimension.get("group_id");
                                if (StringUtils.isNotEmpty(typeField)) {
                                    qFilter.and(typeField, "=", groupId);
                                }
                            } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
                                entityNumber = "bos_assistantdata_detail";
                                Object groupId = dimension.get("assistantsource_id");
                                qFilter.and("group", "=", groupId);
                            }
                            accountList = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), null, 1);
                        } else {
                            // Other dimensions store their single restored code. This overwrites a
                            // row-formula entry for the same dimension number.
                            filterGridColumn.put(dimNumber, Tuple.create(dimensionType, Collections.singletonList(restoreMemberCode)));
                        }
                    }
                    memberValueIndex++;
                }
            }

            // The grid's current filter condition is serialized to JSON and passed along with the
            // collected dimension members.
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();
            String originFilterJson = SerializationUtils.toJsonString(filterCondition);
            showDataQueryForm(systemId, modelId, period, orgSet, accountList, originFilterJson, filterGridColumn);
        } catch (Exception ex) {
            // Failures are only logged, so a bad or unmatched cell opens nothing.
            logger.error("FAFReportShowFormPlugin hyperLinkClick error", ex);
        }
    }

    /**
     * Copies the drill-down context into the review form's DTO and opens it with automatic search
     * on.
     */
    private void showDataQueryForm(Long systemId, Long modelId, Object period, Set<Long> orgSet, List<Object> accountList, String originFilterJson, Map<String, Tuple<DimensionTypeEnum, List<Object>>> filterGridColumn) {
        FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO(systemId, modelId);
        if (orgSet != null) {
            formDTO.setOrgIds(new ArrayList<>(orgSet));
        }
        // A Long period becomes a period id, and a Tuple2 of dates becomes start and end dates.
        // Any other value, such as a DynamicObject, sets neither.
        if (period instanceof Long) {
            formDTO.setPeriodId((Long) period);
        } else if (period instanceof Tuple2) {
            Tuple2<Date, Date> dateTuple = (Tuple2<Date, Date>) period;
            formDTO.setStartDate(dateTuple.t1);
            formDTO.setEndDate(dateTuple.t2);
        }
        // Only Long primary keys are kept as account ids; other key types are dropped.
        if (accountList != null) {
            List<Long> accountIds = new ArrayList<>(accountList.size());
            for (Object accountObj : accountList) {
                if (accountObj instanceof Long) {
                    accountIds.add((Long) accountObj);
                }
            }
            formDTO.setAccountIds(accountIds);
        }
        formDTO.setOriginFilterJson(originFilterJson);
        // The map is a LinkedHashMap, so its JSON keeps row-formula dimensions before column
        // dimensions.
        formDTO.setFilterGridColumn(SerializationUtils.toJsonString(filterGridColumn));

        // With automatic search on, the opened form queries immediately.
        formDTO.setAutoSearch(true);
        FAFDataQueryReviewFormPlugin.showForm(this, formDTO);
    }

    /**
     * Cancels opening the form when the licence check for its app and form id finds no licence.
     * The check's message and cancel parameters are set in every case, but they matter only when
     * opening is cancelled.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 检查证书
        final String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        // 没有licence信息就取消
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}
