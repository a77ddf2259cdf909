/*
 * Runs as a scheduled task that drops the data tables of one analysis model, then removes that
 * model's accounting-period lock rows and reports progress and a final notice to the caller.
 * execute sends an initial progress update and delegates to dealMainBusi. Any exception that
 * escapes is logged and reported as an error notice with the exception message.
 */
package kd.macc.faf.system;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

public class AnalysisModelDroptableTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AnalysisModelDroptableTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            String desc = ResManager.loadKDString("开始删除数据表", "AnalysisModelDroptableTask_0", "macc-faf-business", new Object[0]);
            feedbackProgress(0, desc, null);
            dealMainBusi(map);
        } catch (Exception ex) {
            logger.error("[faf]task execute error", ex);
            wrapFeedBack(false, "errorNotice",
                    String.format(ResManager.loadKDString("删除数据表失败：%s，请联系管理员。", "AnalysisModelDroptableTask_1",
                            "macc-faf-business", new Object[0]), ex.getMessage()), 3000);
        }
    }

    private void dealMainBusi(Map<String, Object> map) {
        feedbackProgress(20, ResManager.loadKDString("正在删除数据表", "AnalysisModelDroptableTask_2", "macc-faf-business", new Object[0]), null);

        // The task parameters must carry the model id under modelId as a Long. The model is loaded
        // from pa_analysismodel and wrapped before deletion.
        Long modelId = (Long) map.get("modelId");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(model);

        try {
            dynamic.deleteTable();
            // The success notice is sent before the lock rows are deleted, so if that delete
            // fails, the catch below sends an error notice after it.
            wrapFeedBack(true, "successNotice", ResManager.loadKDString("删除数据表成功。", "AnalysisModelDroptableTask_4", "macc-faf-business", new Object[0]), 1000);
            // 删除账期锁定
            DB.execute(DBRoute.of("fias"),"delete from t_pa_accperiodlock where fanalysismodelid = ?", new Object[]{modelId});
        } catch (Exception ex) {
            wrapFeedBack(false, "errorNotice", FAFUtils.getExceptionTipMessage(ex), 1000);
        }
    }

    /**
     * Packs the outcome into a map with success, msgType and msg, adds showTime only when one is
     * given, and passes the map to feedbackCustomdata.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }
}
