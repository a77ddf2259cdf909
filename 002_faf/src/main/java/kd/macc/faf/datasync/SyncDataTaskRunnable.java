/*
 * Submits a list of AlgoX job sessions one after another and reports the overall outcome once,
 * through a callback that must be set before run. A fair semaphore with a single permit gates
 * submission, and each session's finish or failure callback returns the permit, so the next
 * session is submitted only after the previous one ends. A failure sets a flag shared with the run
 * thread; the loop checks it before each submission. After the first submission, a registered sub
 * task is marked as processing with the returned job id.
 */
package kd.macc.faf.datasync;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.datasync.mservice.SubTask;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.faf.management.enums.SubTaskStatusEnum;

public class SyncDataTaskRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(SyncDataTaskRunnable.class);

    /**
     * Number of semaphore permits; with 1, sessions run strictly one at a time.
     */
    private static final int MAX_THREAD = 1; // 最大线程数

    /**
     * Fair, so blocked acquires are granted in arrival order.
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);

    private final SubTask subTask;

    private final List<JobSession> sessions;

    private AlgoXCallBack callBack;

    /**
     * Volatile because AlgoX callback threads write it while the run thread reads it.
     */
    private volatile boolean haveFailSyncTask = false;

    public SyncDataTaskRunnable(SubTask subTask, List<JobSession> sessions) {
        super();
        this.subTask = subTask;
        this.sessions = sessions;
    }

    /**
     * Throws when no callback was set, so setCallBack must be called before run.
     */
    public AlgoXCallBack getCallBack() {
        if (this.callBack == null) {
            throw new KDBizException("call back not is null.");
        }
        return callBack;
    }

    public void setCallBack(AlgoXCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < sessions.size(); i++) {
                if (haveFailSyncTask) {
                    return;
                }
                // Blocks until the previous session's callback releases the permit.
                semaphore.acquire();
                JobSession jobSession = sessions.get(i);
                // asyncCommit returns the job id at once; the job may run for up to one day.
                String jobId = jobSession.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {

                    @Override
                    public void onFinished() {
                        semaphore.release();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        try {
                            // The flag is set before the outer callback runs. The release is in
                            // finally, so the wait in run cannot hang even if the outer onFailed
                            // throws.
                            haveFailSyncTask = true;
                            getCallBack().onFailed(e);
                        } finally {
                            semaphore.release();
                        }
                    }
                });
                // 第一个session提交后，调用子任务的更新接口，标识此任务为"进行中"
                if (i == 0 && subTask.isRegister()) {
                    commitSubTask(jobId);
                }
            }
            // Taking every permit waits until the last submitted session has released its permit,
            // which means it has finished or failed.
            semaphore.acquire(MAX_THREAD);
            // The session callback has already reported the failure, so return without reporting
            // it a second time.
            if (haveFailSyncTask) {
                return;
            }
        } catch (Exception e) {
            // Covers interruption while waiting and errors while submitting. onFinished is not
            // called after this.
            getCallBack().onFailed(e);
            return;
        }
        getCallBack().onFinished();
    }

    /**
     * Sends one sub task entry with status PROCESSING and the job id to the task instance service.
     * Failures and exceptions are only logged, so a status update problem never stops the sync.
     */
    private void commitSubTask(String jobId) {
        try {
            final TaskInstParams params = new TaskInstParams();
            params.put("subTaskCount", subTask.getSubTaskCount());
            params.put("requestId", subTask.getRequestId());
            params.put("orgId", subTask.getOrg());
            params.put("periodId", subTask.getPeriod());
            Map<String, Object> map = new HashMap<>();
            map.put("subTaskIndex", subTask.getIndex());
            map.put("subTaskStatus", SubTaskStatusEnum.PROCESSING.getCode());
            map.put("jobId", jobId);
            params.put("subTaskInfos", Collections.singletonList(map));
            GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
            if (!result.getSuccess()) {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:commitSubTask fail:{}", result.getMessage());
                }
            } else {
                Object data = result.getData();
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:commitSubTask success: {}", data);
                }
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:commitSubTask Exception:", ex);
        }
    }
}
