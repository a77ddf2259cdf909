/*
 * Prepares one AlgoX session that recalculates calculated measures for a model and a single
 * period. A session is returned only when the model has calculated measures; it is built here but
 * not committed.
 */
package kd.macc.faf.datasync.exec;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasync.exec.data.DataExecRecalculate;
import kd.macc.faf.datasync.exec.data.DataRecalculateParam;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * 重算执行器
 */
public class AlgoXRecalculateExecutor {

    private final DataExecRecalculate dataExecRecalculate;

    public AlgoXRecalculateExecutor(DynamicObject model, DataRecalculateParam param) {
        this.dataExecRecalculate = new DataExecRecalculate(model, param);
    }

    /**
     * Returns null when the model has no calculated measures, so callers must check for null
     * before committing.
     */
    public JobSession exec() {
        DataSyncModel model = dataExecRecalculate.getModel();
        if (CollectionUtils.isEmpty(model.getCalcMeasureList())) {
            return null;
        }

        AlgoXRecalculateExec exec = new AlgoXRecalculateExec(dataExecRecalculate);
        JobSession jobSession = generatorSession();
        exec.exec(jobSession);
        return jobSession;
    }

    private JobSession generatorSession() {
        // Loads the period name from the bd_period cache and places it in the localized title
        // pattern at %s.
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache(dataExecRecalculate.getParam().getPeriodId(), "bd_period", "name");
        String sessionTitle = String.format(ResManager.loadKDString("财务分析基础服务-计算型度量重算-%s", "AlgoXRecalculateExecutor_0", "macc-faf-business", new Object[0]), periodDy.getString("name"));
        return AlgoX.createSession(sessionTitle, "faf_AlgoXRecalculateExecutor");
    }
}
