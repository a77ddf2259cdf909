/*
 * Builds one summary job session for a model, using the CK executor when the model reports isCK
 * and the standard one otherwise. exec creates a new session for each step and returns the first
 * session whose step reports that it ran. It returns null if no step did.
 */
package kd.macc.faf.datasync.exec;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.faf.datasync.exec.data.DataExecSummary;
import kd.macc.faf.datasync.exec.data.DataSyncParams;

public class AlgoXSummaryExecutor {

	private final DataExecSummary dataExecSummary;

	public AlgoXSummaryExecutor(DynamicObject model, DataSyncParams params) {
		this.dataExecSummary = new DataExecSummary(model, params);
	}

	public JobSession exec() {

		Exec<JobSession, Boolean> exec = getExec();
		while (exec.hasNext()) {
			JobSession jobSession = generatorSession();
			Boolean execked = exec.exec(jobSession);
			if (execked) {
				return jobSession;
			}
		}

		return null;
	}

	/**
	 * Chosen once per exec call; the executor's position lives inside it, so the loop must reuse
	 * the same instance.
	 */
	private Exec<JobSession, Boolean> getExec() {
		if (dataExecSummary.getModel().isCK()) {
			return new AlgoxSummaryExecCK(dataExecSummary);
		}
		return new AlgoxSummaryExec(dataExecSummary);
	}

	private JobSession generatorSession() {
		return AlgoX.createSession("faf_AlgoXSummaryExecutor",
				ResManager.loadKDString("财务分析基础服务-汇总", "AlgoXSummaryExecutor_0", "macc-faf-business", new Object[0]));
	}
}
