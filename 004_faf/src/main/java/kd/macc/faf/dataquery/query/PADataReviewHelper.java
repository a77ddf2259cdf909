/*
 * Opens the data trace form for one summary row of an analysis model, but only after checking that
 * the row still exists and has detail rows. When a check fails, the user gets a tip notification
 * and no form is opened. The shorter overload passes a null execution log entry id.
 */
package kd.macc.faf.dataquery.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.macc.faf.dataquery.ModelDataTracer;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

/**
 * 分析模型数据追溯的工作类
 */
public final class PADataReviewHelper {

    private PADataReviewHelper() {
    }

    /**
     * Same as the full overload with no task execution log entry id.
     */
    public static void showDataReviewForm(IFormView view, Long modelId, Long summaryId, String measureNumber) {
        showDataReviewForm(view, modelId, summaryId, measureNumber, null);
    }

    /**
     * 打开分析模型数据追溯表单
     *
     * @param view          呼叫视图
     * @param modelId       分析模型ID
     * @param summaryId     汇总行ID
     * @param measureNumber 当前选中的度量字段编码
     * @param subExecLogId  任务执行日志分录ID
     */
    public static void showDataReviewForm(IFormView view, Long modelId, Long summaryId, String measureNumber, Long subExecLogId) {
        // Exceptions from the check or from opening the form are passed to
        // PluginExceptionHelper.throwKDBizException.
        try {
            // 检测是否存在相关明细行
            if (!checkSummaryDetailsExist(view, modelId, summaryId)) {
                // The check has already shown the reason to the user.
                return;
            }
            // 打开数据追溯查询表单
            FormShowParameter formShowParameter = new FormShowParameter();
            // The custom params are what the trace form receives; subExecLogId may be null.
            formShowParameter.setFormId("pa_data_review");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("modelId", modelId);
            formShowParameter.setCustomParam("summaryId", summaryId);
            formShowParameter.setCustomParam("measureNumber", measureNumber);
            formShowParameter.setCustomParam("subExecLogId", subExecLogId);
            view.showForm(formShowParameter);
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 检测汇总行对应的明细行是否存在
     *
     * @param view      呼叫视图
     * @param modelId   分析模型ID
     * @param summaryId 汇总行ID
     * @return 明细行是否存在
     */
    public static boolean checkSummaryDetailsExist(IFormView view, Long modelId, Long summaryId) {
        // 检测是否存在相关明细行
        ModelDataTracer modelDataTracer = ModelDataTracer.create(modelId);
        // A missing summary row means it was removed from the model since the calling view loaded
        // it.
        DynamicObject summaryData = modelDataTracer.querySummaryData(summaryId, null);
        if (summaryData == null) {
            view.showTipNotification(ResManager.loadKDString("来源的分析模型中已不存在该数据。", "PADataReviewHelper_0", "macc-faf-formplugin"));
            return false;
        }
        // A summary row without detail ids is treated, per the message, as system-generated
        // calculated measure data that cannot be traced.
        if (modelDataTracer.queryDetailIdsBySummaryData(summaryData).length == 0) {
            view.showTipNotification(ResManager.loadKDString("系统自动生成的计算型度量数据，不支持度量追溯。", "PADataReviewHelper_1", "macc-faf-formplugin"));
            return false;
        }
        return true;
    }
}
