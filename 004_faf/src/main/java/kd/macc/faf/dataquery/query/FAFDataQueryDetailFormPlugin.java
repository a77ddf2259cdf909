/*
 * Drives a report that lists the detail rows of a data query and lets the user trace each row back
 * to where it came from. A caller opens it through showForm, which puts the query keys into the
 * form's custom parameters. On binding, the report searches at once, and verifyQuery copies those
 * parameters into the report filter. A click on a row's datastatus link is routed by data status
 * to one of several targets: the source bill, a measure picker, the adjustment view, the
 * amortization bill, the review-source form, or a notice that tracing is not supported. For the
 * measure picker, the model and bill ids are kept in the page cache between opening the picker and
 * its close callback.
 */
package kd.macc.faf.dataquery.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.FAFDataAdjustFormPlugin;
import kd.macc.faf.dataquery.dto.FAFDataQueryDetailDTO;
import kd.macc.faf.dataquery.dto.FAFReviewSourceDTO;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.enums.FAFCollectStatusEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.faf.model.anamodel.Measure;
import kd.macc.faf.model.anamodel.TableNotCreatedException;
import kd.macc.faf.qfilter.EntityTypeWrapper;
import kd.macc.faf.util.NumberUtils;

import org.apache.commons.lang3.BooleanUtils;
import org.jetbrains.annotations.NotNull;

/**
 * description: 数据查询报表
 */
public class FAFDataQueryDetailFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Form id that showForm uses to open this report.
     */
    public static final String FORMID = "faf_data_query_d";

    /**
     * Action id that links the measure picker's close event to the matching case in
     * closedCallBack.
     */
    private static final String CALLBACK_SELECT_MEASURE = "callback_select_measure";

    // 页面缓存键：追溯使用的模型 id
    private static final String DATA_REVIEW_MODEL_ID = "data_review_model_id";

    // 页面缓存键：追溯使用的来源单据 id
    private static final String DATA_REVIEW_SUMMARY_ID = "data_review_summary_id";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Registers for hyperlink clicks in the report grid, so that clicks on the datastatus
        // column reach hyperLinkClick.
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        try {
            ReportFilter reportFilter = this.getControl("reportfilterap");
            // Starts the query as soon as data is bound, so the report fills on opening; any error
            // is shown as a tip instead of being thrown.
            reportFilter.search();
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        IReportView view = this.getView();

        FormShowParameter fsp = view.getFormShowParameter();
        try {
            // The cast throws if the parameter holds another type; the catch below turns that into
            // a tip and rejects the query.
            Long analysisModelId = (Long)fsp.getCustomParam("analysis_model");
            // A zero id is rejected the same way as a missing one, and so is a zero summary id
            // below.
            if (analysisModelId == null || analysisModelId == 0L) {
                view.showTipNotification("analysisModelId is null");
                return false;
            }
            Long summaryId = (Long)fsp.getCustomParam("summaryid");
            if(summaryId == null || summaryId == 0L){
                view.showTipNotification("summaryId is null");
                return false;
            }
            // Each custom parameter is copied under the same key, so the query side reads the
            // values showForm put in; summaryid is copied from the raw parameter, not from the
            // checked local.
            FilterInfo filterInfo = new FilterInfo();
            filterInfo.addFilterItem("analysis_model", analysisModelId);
            filterInfo.addFilterItem("summaryid", fsp.getCustomParam("summaryid"));
            filterInfo.addFilterItem("subexeclogid", fsp.getCustomParam("subexeclogid"));
            filterInfo.addFilterItem("shownumber", fsp.getCustomParam("shownumber"));
            filterInfo.addFilterItem("datarange", fsp.getCustomParam("datarange"));
            filterInfo.addFilterItem("detailids", fsp.getCustomParam("detailids"));
            queryParam.setFilter(filterInfo);
            return true;
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, view);
            return false;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
        String fieldName = clickEvent.getFieldName();
        try {
            DynamicObject rowData = clickEvent.getRowData();
            // Only the datastatus column reacts; clicks on other hyperlink columns do nothing.
            if ("datastatus".equals(fieldName)) {
                this.onDataStatusClick(rowData);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    // 不支持数据追溯的来源表单标识
    private static final Set<String> hideSourceFormIdSet = new HashSet<>();
    static {
        // A source form id in this set, like a blank form id or a zero bill id, gets the "not
        // supported" tip in openDetailSourceForm.
        hideSourceFormIdSet.add("gl_balance");
        hideSourceFormIdSet.add("bcm");
        hideSourceFormIdSet.add("epm");
    }

    private void onDataStatusClick(DynamicObject rowData) {
        // Here collectstatus is compared as a string code, while processRowData reads the same
        // field as a long.
        String collectstatus = rowData.getString("collectstatus");
        // 只对基础数据明细行进行下钻
        if (!FAFCollectStatusEnum.DETAIL.getCodeString().equals(collectstatus)) {
            return;
        }
        String dataStatus = rowData.getString("datastatus");
        if (StringUtils.isEmpty(dataStatus)) {
            return;
        }

        IReportView view = this.getView();

        FormShowParameter fsp = view.getFormShowParameter();
        long analysisModelId = NumberUtils.nullToLongZero(fsp.getCustomParam("analysis_model"));
        // 明细表的主键 id
        long detailId = rowData.getLong("id");
        // commons-lang toBoolean turns a null Boolean into false, so a missing shownumber
        // parameter means false.
        boolean shownumber = BooleanUtils.toBoolean((Boolean)fsp.getCustomParam("shownumber"));

        // The order of the checks matters: SOURCE is tested first, then adjust, amortize,
        // write-off, generate and compute; a status that matches none of these falls to the final
        // branch and opens the review-source form.
        DataStatusEnum dataStatusEnum = DataStatusEnum.getEnum(dataStatus);
        if (DataStatusEnum.SOURCE == dataStatusEnum) {
            // 打开来源数据
            String sourceFormId = rowData.getString("sourceformid");
            long sourceBillId = rowData.getLong("sourcebillid");
            this.openDetailSourceForm(sourceFormId, sourceBillId);
        } else if (dataStatusEnum.isAdjust()) {
            // 手工调整，打开批量调整单查看页面
            FAFDataAdjustFormPlugin.openF7(this, analysisModelId, detailId);
        } else if (dataStatusEnum.isAmortize()) {
            // 自动生成摊销数据，打开明细数据对应的摊销期初期末界面
            openAmortizeForm(this, analysisModelId, detailId);
        } else if (DataStatusEnum.WRITE_OFF == dataStatusEnum) {
            // 冲销生成类型数据不支持数据追溯
            view.showTipNotification(ResManager.loadKDString("冲销生成类型数据不支持数据追溯。", "FAFDataQueryDetailFormPlugin_2", "macc-faf-formplugin", new Object[0]));
        } else if (dataStatusEnum.isGenerate()) {
            // 定制生成类型数据不支持数据追溯
            view.showTipNotification(ResManager.loadKDString("定制生成类型数据不支持数据追溯。", "FAFDataQueryDetailFormPlugin_5", "macc-faf-formplugin", new Object[0]));
        } else if (dataStatusEnum.isCompute()) {
            // 计算生成类型数据不支持数据追溯
            view.showTipNotification(ResManager.loadKDString("计算生成类型数据不支持数据追溯。", "FAFDataQueryDetailFormPlugin_6", "macc-faf-formplugin", new Object[0]));
        } else {
            // 剩余的类型都是打开来源界面
            long subExecLogId = rowData.getLong("subexeclogid");

            // Collects the model, the clicked detail row, its sub execution log and the shownumber
            // flag for the review-source form.
            FAFReviewSourceDTO reviewSourceDTO = new FAFReviewSourceDTO();
            reviewSourceDTO.setModelId(analysisModelId);
            reviewSourceDTO.setDetailId(detailId);
            reviewSourceDTO.setSubExecLogId(subExecLogId);
            reviewSourceDTO.setShowNumber(shownumber);
            FAFReviewSourceFormPlugin.showForm(this, reviewSourceDTO);
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowDataCol, ReportQueryParam queryParam) {
        // 归集层级，不显示数据类型
        try {
            for (DynamicObject rowData : rowDataCol) {
                // Collect-level rows get a blank datastatus, so they show no status link, and
                // onDataStatusClick returns early for an empty status.
                long collectStatus = rowData.getLong("collectstatus");
                if (collectStatus == FAFCollectStatusEnum.COLLECT.getLongCode()) {
                    rowData.set("datastatus", "");
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * 基础数据层级行，查看来源数据
     *
     * @param sourceFormId 来源数据的对象标识
     * @param sourceBillId 来源数据的单据Id
     */
    private void openDetailSourceForm(String sourceFormId, long sourceBillId) {
        // Blank form id, a form id in hideSourceFormIdSet, or a zero bill id: stop with the "not
        // supported" tip before any lookup.
        if (StringUtils.isEmpty(sourceFormId)
                || hideSourceFormIdSet.contains(sourceFormId)
                || sourceBillId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("合并、预算、科目余额表和补录数据类型的源数据不支持数据追溯。", "FAFDataQueryDetailFormPlugin_1", "macc-faf-formplugin", new Object[0]));
            return;
        }
        // Checks that the form id names a valid entity before the existence query, which runs only
        // if that check passes.
        EntityTypeWrapper entityTypeWrapper = new EntityTypeWrapper(sourceFormId);
        // 界面标识无效或来源单据不存在时，提示无法追溯
        if (!entityTypeWrapper.isEntityTypeValid() ||
                !QueryServiceHelper.exists(sourceFormId, new QFilter("id", "=", sourceBillId).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("源数据已在系统中不存在，无法追溯。", "FAFDataQueryDetailFormPlugin_4", "macc-faf-formplugin", new Object[0]));
            return;
        }

        // 通过 sourceFormId 找出对应的模型，选择度量后进行数据追溯
        long detailSourceModelId = findAnalysisModelByFormId(sourceFormId);
        if (detailSourceModelId != 0) {
            // 如果模型存在，则需要让用户选择要使用的度量
            IPageCache pageCache = this.getPageCache();
            // 暂存模型 id
            pageCache.put(DATA_REVIEW_MODEL_ID, String.valueOf(detailSourceModelId));
            // 暂存来源单据 id
            pageCache.put(DATA_REVIEW_SUMMARY_ID, String.valueOf(sourceBillId));

            AnalysisModelMeasure analysisModelMeasure = new AnalysisModelMeasure(detailSourceModelId);

            // 打开度量选择界面
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("faf_dataquery_selectmea");
            parameter.setCaption(ResManager.loadKDString("请选择追溯的度量", "FAFDataQueryDetailFormPlugin_3", "macc-faf-formplugin", new Object[0]));
            // The picker gets the model's measures as the JSON list built by buildMeasureJson.
            parameter.setCustomParam("measure_json", buildMeasureJson(analysisModelMeasure));
            parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SELECT_MEASURE));
            this.getView().showForm(parameter);
        } else {
            // 如果模型不存在，则直接打开来源单据
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(sourceBillId);
            parameter.setFormId(sourceFormId);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Null return data means the picker closed without a choice, so nothing is opened.
        if (returnData == null) {
            return;
        }
        try {
            switch (event.getActionId()) {
                // 打开度量选择界面后的回调事件
                case CALLBACK_SELECT_MEASURE:
                    IPageCache pageCache = this.getPageCache();
                    // Throws if a cached id is missing or not numeric; the catch rethrows it
                    // through PluginExceptionHelper.throwKDBizException.
                    long modelId = Long.parseLong(pageCache.get(DATA_REVIEW_MODEL_ID));
                    long summaryId = Long.parseLong(pageCache.get(DATA_REVIEW_SUMMARY_ID));
                    // The picker returns a map, and the chosen measure number is read from it
                    // under selected_measure_num.
                    Map<String, String> returnMap = (Map<String, String>) returnData;
                    String measureNum = returnMap.get("selected_measure_num");

                    PADataReviewHelper.showDataReviewForm(this.getView(), modelId, summaryId, measureNum);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 构造报表数据类型的度量 json 数据
     * @param analysisModelMeasure 模型度量
     * @return json string
     */
    private String buildMeasureJson(AnalysisModelMeasure analysisModelMeasure) {
        // Follows the order of getOrdMeasureList; two measures give a JSON array of two objects,
        // each with measure_name and measure_num, and an empty list gives an empty array.
        List<Measure> ordMeasureList = analysisModelMeasure.getOrdMeasureList();
        List<Map<String, String>> measureMapList = new ArrayList<>(ordMeasureList.size());
        for (Measure measure : ordMeasureList) {
            Map<String, String> measureMap = new HashMap<>(4);
            measureMap.put("measure_name", measure.getName());
            measureMap.put("measure_num", measure.getNumber());
            measureMapList.add(measureMap);
        }
        return SerializationUtils.toJsonString(measureMapList);
    }

    /**
     * 根据 formId 找到对应的模型
     * @param formId 数据对象标识
     * @return analysisModelId
     */
    private long findAnalysisModelByFormId(String formId) {
        long defaultModelId = 0L;
        // Only form ids starting with pa_dyn or pa_dym are looked up; any other id, or a blank
        // one, returns 0.
        if(StringUtils.isEmpty(formId) || !(formId.startsWith("pa_dyn") || formId.startsWith("pa_dym"))) {
            return defaultModelId;
        }

        EntityTypeWrapper entityTypeWrapper = new EntityTypeWrapper(formId);
        if (!entityTypeWrapper.isEntityTypeValid()) {
            // A matching prefix on an invalid entity throws instead of returning 0, so the caller
            // does not fall back to opening a bill.
            throw new TableNotCreatedException();
        }

        // Strips the first "pa_", so a form id of "pa_dyn_x" becomes the table number "dyn_x".
        String tablenumber = formId.replaceFirst("pa_", "");

        List<QFilter> qFilters = new ArrayList<>(8);
        // Only models whose version field equals "1" are searched.
        qFilters.add(new QFilter("version", QCP.equals, "1"));

        // A default-database model, or one whose databasetype is a single space, matches on
        // tablenumber; a FAF_CK model matches on tablenumberck; the two cases are ORed below.
        QFilter pgTableQFilter = new QFilter("tablenumber", QCP.equals, tablenumber)
                .and(new QFilter("databasetype", QCP.equals, DataBaseType.DEFAULT.getCode()).or("databasetype", QCP.equals, " "));
        QFilter ckTableQFilter = new QFilter("tablenumberck", QCP.equals, tablenumber)
                .and("databasetype", QCP.equals, DataBaseType.FAF_CK.getCode());

        qFilters.add(pgTableQFilter.or(ckTableQFilter));
        // queryOne returns a single row; null means no model matched, so the default of 0 is
        // returned.
        DynamicObject analysisModel = QueryServiceHelper.queryOne("pa_analysismodel", "id", qFilters.toArray(new QFilter[0]));
        if (analysisModel != null) {
            return analysisModel.getLong("id");
        }

        return defaultModelId;
    }

    private void openAmortizeForm(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId, @NotNull Long dataId) {

        String logDetailParentEntity = "pa_amortizeexeclog"; //摊销日志父Entity
        // 找出模型
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModelId);
        // Finds the model's detail table and reads the clicked row's subexeclogid from it.
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        DynamicObject detailData = QueryServiceHelper.queryOne(detailEntityNumber,"subexeclogid", new QFilter[]{new QFilter("id", QCP.equals,dataId)});
        Long ad_pk = null;

        //如果明细不存在，直接报错
        if (detailData != null) {
            // Looks the sub execution log id up in pa_amortizeexeclog; its bizid is the primary
            // key of the pa_amortizeperiod bill opened below.
            DynamicObject subLog = QueryServiceHelper.queryOne(logDetailParentEntity,"bizid", new QFilter[]{new QFilter("id", QCP.equals, detailData.get("subexeclogid"))});

            if(subLog != null){
                ad_pk = subLog.getLong("bizid");
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setPkId(ad_pk);
                formShowParameter.setFormId("pa_amortizeperiod");//摊销期初期末界面
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                abstractFormPlugin.getView().showForm(formShowParameter);
                return;
            }else {
                // A missing log row throws a KDBizException; the catch in hyperLinkClick shows it
                // as a tip.
                throw new KDBizException(ResManager.loadKDString("摊销日志中找不到相关摊销单据。", "FAFDataQueryDetailFormPlugin_0", "macc-faf-formplugin", new Object[0]));
            }
        }else {
            // A detail id that is not found in the detail table also throws, with the same
            // handling in hyperLinkClick.
            throw new KDBizException("detail data not exist");
        }
    }

    public static void showForm(AbstractFormPlugin sourceFormPlugin, FAFDataQueryDetailDTO queryDetailDTO) {
        // Rejects a null plugin, a null DTO, or a zero model id or summary id before anything
        // opens.
        if (sourceFormPlugin == null || queryDetailDTO == null
            || queryDetailDTO.getModelId() == 0 || queryDetailDTO.getSummaryId() == 0) {
            throw new KDBizException("show form params is invalid");
        }

        ReportShowParameter parameter = new ReportShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        // These keys must match the ones read by verifyQuery and onDataStatusClick.
        customParams.put("analysis_model", queryDetailDTO.getModelId());
        customParams.put("summaryid", queryDetailDTO.getSummaryId());
        customParams.put("subexeclogid", queryDetailDTO.getSubExecLogId());
        customParams.put("shownumber", queryDetailDTO.isShowNumber());
        customParams.put("datarange", queryDetailDTO.getDataRange());
        parameter.setFormId(FORMID);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        sourceFormPlugin.getView().showForm(parameter);
    }
}
