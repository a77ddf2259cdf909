/*
 * Drives a report form that lists the detail rows behind one analysis-model sub-execution and lets
 * the user drill down from them. Inputs come from the show parameter's custom params.
 * parseCustomParam rebuilds a DTO from them on every call, and verifyQuery hands that DTO to the
 * query under the key "reviewSourceDTO", the key FAFReviewSourceListPlugin.init reads. When rows
 * arrive, processRowData fills the display columns. hyperLinkClick later reads those same columns
 * to choose between the detail query form and the data review form. The search runs by itself once
 * data binding ends.
 */
package kd.macc.faf.dataquery.query;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.faf.dataquery.ModelDataTracer;
import kd.macc.faf.dataquery.ModelTableHelper;
import kd.macc.faf.dataquery.dto.FAFDataQueryDetailDTO;
import kd.macc.faf.dataquery.dto.FAFReviewSourceDTO;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.enums.FAFCollectStatusEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.util.CollectionUtils;
import kd.macc.faf.util.NumberUtils;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 分析模型取数的报表插件
 */
public class FAFReviewSourceFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    
    private static final Log logger = LogFactory.getLog(FAFReviewSourceFormPlugin.class);
    
    /**
     * Form id that showForm opens; it has to name the report form this plugin is attached to.
     */
    public static final String FORMID = "faf_reviewsource";
    
    /**
     * Hyperlink column that opens the detail query form; processRowData puts text in it only for
     * off-status rows.
     */
    public static final String COLUMN_REPORT_REVIEW = "report_review";
    
    /**
     * Row-highlight column; processRowData sets it to "1" on the row whose id equals the source
     * detail id.
     */
    public static final String COLUMN_REPORT_COLOR = "report_color";
    
    public static final String COLUMN_DATA_STATUS_DESC = "datastatusdesc";
    
    /**
     * These filter keys are read by parseCustomParam but never written by showForm, so they hold
     * values only when a caller fills the custom params itself.
     */
    public static final String PARAM_ONLY_SHOW_PROCESS_BEFORE = "onlyShowProcessBefore";
    
    public static final String PARAM_ORG_IDS = "orgIds";
    
    public static final String PARAM_ACCOUNT_IDS = "accountIds";
    
    public static final String PARAM_CUSTOM_FILTER_JSON = "customFilterJson";
    
    public static final String PARAM_DIM_FILTER_VALUE_JSON = "dimFilterValueJson";
    
    @Override
    public void registerListener(EventObject evt) {
        // Without this registration, clicks in the report grid never reach hyperLinkClick.
        ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }
    
    @Override
    public void afterBindData(EventObject evt) {
        // Searching right after binding loads the report without the user pressing search. A
        // failure is shown as a tip instead of being thrown out of the event.
        try {
            ReportFilter reportFilter = getControl("reportfilterap");
            reportFilter.search();
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }
    
    /**
     * Returning false stops the query. parseCustomParam turns a missing id into 0, so 0 here means
     * the caller never passed "analysis_model" or "subexeclogid".
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        try {
            FAFReviewSourceDTO customParam = parseCustomParam();
            long analysisModelId = customParam.getModelId();
            if (analysisModelId == 0L) {
                view.showTipNotification("analysisModelId must not be null");
                return false;
            }
            long subExecLogId = customParam.getSubExecLogId();
            if (subExecLogId == 0L) {
                view.showTipNotification("subExecLogId must not be null");
                return false;
            }
            // The data plugin has no access to this view, so the parsed DTO travels in the query's
            // own custom params.
            queryParam.getCustomParam()
                    .put("reviewSourceDTO", customParam);
            return true;
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, view);
            return false;
        }
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
        String clickFieldName = clickEvent.getFieldName();
        try {
            DynamicObject rowData = clickEvent.getRowData();
            // Only the report_review column opens the detail form; any other hyperlink field name
            // is treated as a measure number.
            if (COLUMN_REPORT_REVIEW.equals(clickFieldName)) {
                onReportViewClick(rowData);
            } else {
                onMeasureClick(clickFieldName, rowData);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }
    
    private void onReportViewClick(DynamicObject rowData) {
        // processRowData sets collectstatus to the COLLECT code for off-status rows, so only those
        // rows react. Clicks on any other row do nothing, with no tip.
        String collectstatus = rowData.getString("collectstatus");
        if (!FAFCollectStatusEnum.COLLECT.getCodeString()
                .equals(collectstatus)) {
            return;
        }
        FAFReviewSourceDTO customParam = parseCustomParam();
        // The row's execparentbillid is passed on as the summary id of the detail form.
        long summaryId = rowData.getLong("execparentbillid");
        FAFDataQueryDetailDTO queryDetailDTO = new FAFDataQueryDetailDTO();
        queryDetailDTO.setModelId(customParam.getModelId());
        queryDetailDTO.setSummaryId(summaryId);
        queryDetailDTO.setSubExecLogId(customParam.getSubExecLogId());
        queryDetailDTO.setShowNumber(customParam.isShowNumber());
        FAFDataQueryDetailFormPlugin.showForm(this, queryDetailDTO);
    }
    
    private void onMeasureClick(String clickFieldName, DynamicObject rowData) {
        DataStatusEnum dataStatusEnum = DataStatusEnum.getEnum(rowData.getString("datastatus"));
        // Rows whose status is none of allocate, derive, generate or compute get a tip and no
        // navigation.
        if (!dataStatusEnum.isAllocate() && !dataStatusEnum.isDerive() && !dataStatusEnum.isGenerate() && !dataStatusEnum.isCompute()) {
            getView().showTipNotification(ResManager.loadKDString("只支持分摊/推导数据跳转可视化追溯。", "FAFReviewSourceFormPlugin_1",
                    "macc-faf-formplugin", new Object[0]));
            return;
        }
        FAFReviewSourceDTO customParam = parseCustomParam();
        long modelId = customParam.getModelId();
        // A zero model id is only logged, with no tip, and the click is ignored.
        if (modelId == 0) {
            logger.error("分析模型id为空");
            return;
        }
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(modelId);
        // Tracing needs the model's physical tables, so a model without them stops here with a
        // tip.
        if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
            getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "FAFReviewSourceFormPlugin_2", "macc-faf-formplugin", new Object[0]));
            return;
        }
        Long detailId = rowData.getLong("id");
        ModelDataTracer modelDataTracer = ModelDataTracer.create(modelBusinessDynamic.getDynamic());
        // The clicked row is a detail row, so its summary row is looked up first; null means it
        // has since been removed from the model.
        DynamicObject summaryData = modelDataTracer.querySummaryByDetailId(detailId);
        if (summaryData == null) {
            getView().showTipNotification(ResManager.loadKDString("分析模型中已不存在该数据。", "FAFReviewSourceFormPlugin_3", "macc-faf-formplugin", new Object[0]));
            return;
        }
        Long summaryId = summaryData.getLong("id");
        Long subExecLogId = customParam.getSubExecLogId();
        // The clicked field name is handed over as the measure to review.
        PADataReviewHelper.showDataReviewForm(this.getView(), customParam.getModelId(), summaryId, clickFieldName, subExecLogId);
    }
    
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowDataCol, ReportQueryParam queryParam) {
        try {
            FAFReviewSourceDTO customParam = parseCustomParam();
            long sourceDetailId = customParam.getDetailId();
            for (DynamicObject rowData : rowDataCol) {
                String dataStatus = rowData.getString("datastatus");
                DataStatusEnum dataStatusEnum = DataStatusEnum.getEnum(dataStatus);
                // Off-status rows get the "view" link and an empty status text, and collectstatus
                // is forced to COLLECT so onReportViewClick will accept them. Other rows show the
                // raw datastatus code instead.
                if (dataStatusEnum.isOffDataStatus()) {
                    rowData.set(COLUMN_REPORT_REVIEW, ResManager.loadKDString("查看", "FAFReviewSourceFormPlugin_0",
                            "macc-faf-formplugin", new Object[0]));
                    rowData.set(COLUMN_DATA_STATUS_DESC, "");
                    rowData.set("collectstatus", FAFCollectStatusEnum.COLLECT.getCodeString());
                } else {
                    rowData.set(COLUMN_REPORT_REVIEW, "");
                    rowData.set(COLUMN_DATA_STATUS_DESC, dataStatus);
                    // detailId is 0 when no source detail was passed, so the check on 0 keeps rows
                    // from being marked when no source detail exists.
                    if (sourceDetailId != 0 && sourceDetailId == rowData.getLong("id")) {
                        rowData.set(COLUMN_REPORT_COLOR, "1");
                    }
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }
    
    /**
     * Numeric params that are missing become 0 and missing flags become false through
     * BooleanUtils.toBoolean(null). A flag stored with any non-Boolean type makes the cast throw.
     */
    private FAFReviewSourceDTO parseCustomParam() {
        FAFReviewSourceDTO dto = new FAFReviewSourceDTO();
        IReportView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        dto.setModelId(NumberUtils.nullToLongZero(formShowParameter.getCustomParam("analysis_model")));
        dto.setSubExecLogId(NumberUtils.nullToLongZero(formShowParameter.getCustomParam("subexeclogid")));
        dto.setDetailId(NumberUtils.nullToLongZero(formShowParameter.getCustomParam("detailid")));
        dto.setShowNumber(BooleanUtils.toBoolean((Boolean) formShowParameter.getCustomParam("shownumber")));
        dto.setPeriodId(NumberUtils.nullToLongZero(formShowParameter.getCustomParam("period")));
        dto.setOnlyShowProcessBefore(
                BooleanUtils.toBoolean((Boolean) formShowParameter.getCustomParam(PARAM_ONLY_SHOW_PROCESS_BEFORE)));
        List<Long> orgIds = (List<Long>) formShowParameter.getCustomParam(PARAM_ORG_IDS);
        dto.setOrgIds(CollectionUtils.convertIntegerToLong(orgIds));
        List<Long> accountIds = (List<Long>) formShowParameter.getCustomParam(PARAM_ACCOUNT_IDS);
        dto.setAccountIds(CollectionUtils.convertIntegerToLong(accountIds));
        dto.setCustomFilterJson((String) formShowParameter.getCustomParam(PARAM_CUSTOM_FILTER_JSON));
        dto.setDimFilterValueJson((String) formShowParameter.getCustomParam(PARAM_DIM_FILTER_VALUE_JSON));
        dto.setOnlyShowProcessAfter(
                BooleanUtils.toBoolean((Boolean) formShowParameter.getCustomParam("onlyShowProcessAfter")));
        return dto;
    }
    
    /**
     * Refuses a null plugin, a null DTO or a zero model or sub-execution-log id with
     * KDBizException. Only five fields are copied, so on the opened form the org, account,
     * filter-JSON and process-mode params are absent and fall back to null or false.
     */
    public static void showForm(AbstractFormPlugin sourceFormPlugin, FAFReviewSourceDTO reviewSourceDTO) {
        if (sourceFormPlugin == null || reviewSourceDTO == null || reviewSourceDTO.getModelId() == 0
                || reviewSourceDTO.getSubExecLogId() == 0L) {
            throw new KDBizException("show form params is invalid");
        }
        ReportShowParameter parameter = new ReportShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        customParams.put("analysis_model", reviewSourceDTO.getModelId());
        customParams.put("subexeclogid", reviewSourceDTO.getSubExecLogId());
        customParams.put("detailid", reviewSourceDTO.getDetailId());
        customParams.put("shownumber", reviewSourceDTO.isShowNumber());
        customParams.put("period", reviewSourceDTO.getPeriodId());
        parameter.setFormId(FAFReviewSourceFormPlugin.FORMID);
        parameter.getOpenStyle()
                .setShowType(ShowType.MainNewTabPage);
        sourceFormPlugin.getView()
                .showForm(parameter);
    }
    
}
