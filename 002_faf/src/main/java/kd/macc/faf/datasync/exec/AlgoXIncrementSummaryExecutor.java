/*
 * Builds the incremental summary job and submits it asynchronously, holding an optional model
 * distributed lock until the job ends. The lock is released when the job finishes, when it fails,
 * and when building or submitting throws.
 */
package kd.macc.faf.datasync.exec;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.bservice.lock.ModelDLock;
import kd.macc.faf.datasync.exec.data.DataExecSummary;
import kd.macc.faf.datasync.exec.data.DataSyncParams;

public class AlgoXIncrementSummaryExecutor {
	protected static final Log logger = LogFactory.getLog(AlgoXIncrementSummaryExecutor.class);

	private final DataExecSummary dataExecSummary;

	public AlgoXIncrementSummaryExecutor(DynamicObject model, DataSyncParams params) {
		this.dataExecSummary = new DataExecSummary(model, params);
	}

	/**
	 * Creates a new session for each step until one reports that it added work, and returns that
	 * session. Returns null when there are no merge inputs.
	 */
	public JobSession exec() {

		AlgoxIncrementSummaryExec exec = new AlgoxIncrementSummaryExec(dataExecSummary);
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
	 * If exec returns null, calling asyncCommit on it throws a NullPointerException. The catch
	 * below handles it by logging and unlocking. dLock may be null.
	 */
	public void asyncCommit(ModelDLock dLock) {
		try {
			exec().asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {

				@Override
				public void onFinished() {
					if (dLock != null) {
						dLock.unlock();
					}
				}

				@Override
				public void onFailed(Exception e) {
					logger.error(e);
					if (dLock != null) {
						dLock.unlock();
					}
				}
			});
		} catch (Exception ex) {
			logger.error(ex);
			if (dLock != null) {
				dLock.unlock();
			}
		}
	}

	private JobSession generatorSession() {
		return AlgoX.createSession("faf_AlgoXIncrementSummaryExecutor", "faf_AlgoXIncrementSummaryExecutor");
	}
}
