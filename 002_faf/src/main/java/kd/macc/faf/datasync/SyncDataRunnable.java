/*
 * Runs one data-acquisition pass for an analysis model. It takes the model's sync lock, clears old
 * data for the scope, and runs one AlgoX extraction job per schema, with no more than seven in
 * flight. Once every job has ended it runs one summary job and then the data-check rules. When
 * registration is on, each step is reported as a numbered subtask to the task-instance service,
 * and outcomes always go to the SyncDataCallBack. Callers set the schemas, the org/period or a
 * DataExtractingDTO, and the callback before run; dataExtDTO is read without a null check, and the
 * semaphore and failure flag are shared with callback threads.
 */
package kd.macc.faf.datasync;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.macc.faf.bservice.check.DataCheckRuleExecParams;
import kd.macc.faf.bservice.check.DataCheckRuleExecutor;
import kd.macc.faf.bservice.check.DataCheckRunModeEnum;
import kd.macc.faf.bservice.lock.LockException;
import kd.macc.faf.bservice.lock.ModelDLock;
import kd.macc.faf.bservice.lock.ModelLockType;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datasync.exec.AlgoXExecutor;
import kd.macc.faf.datasync.exec.AlgoXSummaryExecutor;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.mservice.SubTask;
import kd.macc.faf.datasync.mservice.TaskArrangeServiceHelper;
import kd.macc.faf.datasync.mservice.TaskInstParams;
import kd.macc.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.management.enums.SubTaskStatusEnum;
import kd.macc.faf.management.enums.TaskExecTypeEnum;

public class SyncDataRunnable implements Runnable {
	private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);
	
	/**
	 * Upper bound on extraction jobs running at once, and also the permit count that run
	 * reacquires in full to wait for all of them.
	 */
	private static final int MAX_THREAD = 7;
	private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    /**
     * Fair semaphore: run takes one permit before launching each job and that job's callback
     * returns it, so holding all seven again means no job is still running.
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);
    private final Long requestId; // 任务管理平台写日志的 request id
	private final DataSyncModel model; // 执行取数的模型
	/**
	 * Filled by registerTask in schema-array order, with subtask indexes 1..n.
	 */
	private final Queue<SubTask> syncTaskQueue = new ConcurrentLinkedQueue<>(); // 取数子任务
	private SubTask summaryTask; // 汇总子任务
	/**
	 * Volatile because callbacks on pool threads set it, while the launching thread reads it
	 * before each launch and in exeSummary.
	 */
	private volatile boolean haveFailSyncTask; // 标志已有取数任务失败，后面的任务取消
	private Long org;
	private Long period;
	private SyncDataCallBack callBack;
	/**
	 * Set once any schema produced job sessions; if it stays false, no summary job runs and the
	 * summary subtask is marked succeeded.
	 */
	private boolean haveSyncDataJob = false;
	/**
	 * Total subtasks reported to the task service: the schema count plus one summary, or 1 on the
	 * lock-failure path. Zero means not yet registered.
	 */
	private int taskCount = 0;
	private DynamicObject[] schemaDynamics;
	
	private DataExtractingDTO dataExtDTO;
	
	private ModelDLock lock;

	public SyncDataRunnable(DataSyncModel model, Long requestId) {
		this.model = model;
		this.requestId = requestId;
	}
	
	public void setSchemaDynamics(DynamicObject[] schemaDynamics) {
		this.schemaDynamics = schemaDynamics;
	}
	
	/**
	 * Registers only once: a later call, or a call before schemas are set, does nothing. taskCount
	 * is set before any pushSubTask because each push reports it as the total. Example: three
	 * schemas give subtasks 1–3, one per schema, and summary subtask 4, so taskCount is 4.
	 */
	public void registerTask() {
		if (taskCount > 0 || schemaDynamics == null) return;
    	taskCount = schemaDynamics.length + 1;
        for (int i = 0; i < schemaDynamics.length; i++) {
            DynamicObject schema = schemaDynamics[i];
            String taskname = String.format(ResManager.loadKDString(
                    "数据获取-%s", "SyncDataRunnable_0", "macc-faf-business", new Object[0]), schema.getString("name"));
            String pushSubTask = this.pushSubTask(i + 1, taskname);
            SubTask task = new SubTask(i + 1, pushSubTask);
            task.setData(schema);
            syncTaskQueue.add(task);
        }
        String pushSubTask = this.pushSubTask(taskCount, ResManager.loadKDString("汇总计算", "SyncDataRunnable_1", "macc-faf-business", new Object[0]));
        summaryTask = new SubTask(taskCount, pushSubTask);
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}
	
	/**
	 * Throws a business exception when no callback was set, so every success or failure report
	 * needs one.
	 */
	public SyncDataCallBack getCallBack() {
		if (callBack == null) 
			throw new KDBizException("call back not is null.");
		return callBack;
	}

	public void setCallBack(SyncDataCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * The lock is taken before anything is registered or deleted, so a concurrent sync of the same
	 * model is rejected before data is touched. The lock is created once and narrowed to the
	 * single org and period when both are set. On failure, a lone subtask 1 is registered with
	 * taskCount 1 and failed with the busy text, which onFailMessage turns into a pending node
	 * state.
	 */
	@Override
    public void run() {
		try {
			if (lock == null) {
				lock = model.getDLock(ModelLockType.LOCK_SYNCDATA);
				if (org != null && period != null) {
					lock.setOrgAndPeriod(Collections.singletonList(org), Collections.singleton(period));
				}
			}
			lock.lock();
		} catch (LockException e) {
			String comment = ResManager.loadKDString("分析模型已有执行中的任务，请待任务执行完成后再进行数据获取"
					+ "，您也可前往任务管理平台查看执行中的任务情况", "SyncDataRunnable_9", "macc-faf-business", new Object[0]);
			taskCount = 1;
			String subtaskInfo = pushSubTask(1, ResManager.loadKDString("获取分布式锁", "SyncDataRunnable_11", "macc-faf-business", new Object[0]));
			onFailMessage(new SubTask(1, subtaskInfo), comment, null);
			return;
		}
    	
    	registerTask();
    	
		// Holds the subtask being launched so a thrown exception is reported against it.
		SubTask tempPushSubTask = null;
        try {
        	// 取数前清除旧数据
			deleteModelData();
			for (SubTask subTask : syncTaskQueue) {
				subTask.setRegister(isRegisterTask());
				subTask.setRequestId(this.requestId);
				subTask.setSubTaskCount(this.taskCount);
				subTask.setOrg(org);
				subTask.setPeriod(period);
				DynamicObject schema = (DynamicObject) subTask.getData();
	            tempPushSubTask = subTask;
                // Each schema gets a new executor; the DTO is built fresh for a single org/period,
                // otherwise the injected one is reused.
                AlgoXExecutor executor = new AlgoXExecutor(model.getDynamic(), getDataExtractingDTO());
				executor.exec(schema);
				// No committed work means no matching data: the subtask closes as succeeded and no
				// permit is taken, so there is nothing to wait for.
				if (!executor.isCommit()) {
					releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, ResManager.loadKDString("没有满足条件的数据", "SyncDataRunnable_2", "macc-faf-business", new Object[0]));
					getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);
					continue;
				}
				List<JobSession> sessions = executor.getSessions();
                if (sessions.isEmpty()) {
                    releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, "No job session was created.");
					getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);
                    continue;
                }
				haveSyncDataJob = true;
				// Blocks while seven jobs are running. The failure flag is checked after the
				// permit is taken, so no new job starts once an earlier one has failed; the
				// failing callback has already reported, and the wait and summary are skipped.
				semaphore.acquire();
				if (haveFailSyncTask) return;
                // A single session is committed directly with a one-day timeout, and commitSubTask
                // records the returned job id as PROCESSING. Both callbacks release the permit in
                // finally, so a reporting error cannot leave the final wait blocked.
                if (sessions.size() == 1) {
                    JobSession jobSession = sessions.get(0);
            		commitSubTask(subTask, jobSession.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack(){
    					@Override
    					public void onFinished() { // 回调运行在线程池线程中
    						try {
    							releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, "");
    							getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);
    						} finally {
    						    semaphore.release();
    						}
    					}
    
    					@Override
    					public void onFailed(Exception e) {
    						try {
    							haveFailSyncTask = true;
    							// When the cause's message carries this marker text, the exception
    							// is replaced by a business one naming the schema's number and
    							// name, stating that its measure mapping has a text field that
    							// cannot be converted to a number.
    							if (e.getCause() != null
                                        && StringUtils.isNotBlank(e.getCause().getMessage())
                                        && e.getCause().getMessage().contains("TEMPPORARY BigDecimalType dataFormatException")
                                        && subTask.getData() instanceof DynamicObject) {
                                    DynamicObject schema = (DynamicObject) subTask.getData();
                                    e = new KDBizException(
                                            String.format(
                                                    ResManager.loadKDString("“%s”的度量映射中，存在无法转换为数值的文本类型字段",
                                                            "SyncDataRunnable_12", "macc-faf-business", new Object[0]),
                                                    schema.getString("number") + schema.getString("name")));
                                }
    							onFailMessage(subTask, ResManager.loadKDString("执行取数任务失败", "SyncDataRunnable_3", "macc-faf-business", new Object[0]), e);
    						} finally {
    						    semaphore.release();
    						}
    					}
            			
            		}));
                } else {
					// Several sessions are handed to SyncDataTaskRunnable on the FAF worker pool
					// with the current request context; its callback releases the same single
					// permit.
					logger.info("faf-sync-data: session size, {}", sessions.size());
                    SyncDataTaskRunnable runnable = getSyncDataTaskRunnable(subTask,  sessions);
                    ThreadService.execute(runnable, TaskType.FAF_WORK_TASK, RequestContext.get());
                }
            }
            // Example: with three jobs still running, four permits are free, so this call waits
            // for three releases before continuing.
            semaphore.acquire(MAX_THREAD); // 等待所有取数线程结束
        } catch (Exception e) {
        	// If the failure came before any launch, for example from deleteModelData, the first
        	// queued subtask takes the blame. With no schemas, poll returns null and
        	// releaseSubTask ignores it.
        	if (tempPushSubTask == null)
        		tempPushSubTask = syncTaskQueue.poll();
            onFailMessage(tempPushSubTask, ResManager.loadKDString("创建取数任务失败", "SyncDataRunnable_4", "macc-faf-business", new Object[0]), e);
            return;
        }
        // The summary runs on the launching thread, only after the wait; any exception fails the
        // summary subtask.
        try {
            exeSummary();
        } catch (Exception e) {
            onFailMessage(summaryTask, ResManager.loadKDString("创建汇总任务失败", "SyncDataRunnable_5", "macc-faf-business", new Object[0]), e);
        }
    }

    /**
     * Callback handling mirrors the single-session path: success closes the subtask and reports
     * syncFinished; failure sets the shared flag, maps the numeric-conversion error and fails the
     * subtask. Each path releases exactly one permit.
     */
    private SyncDataTaskRunnable getSyncDataTaskRunnable(final SubTask subTask, List<JobSession> sessions) {
        SyncDataTaskRunnable runnable = new SyncDataTaskRunnable(subTask, sessions);
		runnable.setCallBack(new AlgoXCallBack() {
			@Override
			public void onFinished() { // 回调运行在线程池线程中
				try {
					releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, "");
					getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);
				} finally {
				    semaphore.release();
				}
			}
	
			@Override
			public void onFailed(Exception e) {
				try {
					haveFailSyncTask = true;
					if (e.getCause() != null
                            && StringUtils.isNotBlank(e.getCause().getMessage())
                            && e.getCause().getMessage().contains("TEMPPORARY BigDecimalType dataFormatException")
                            && subTask.getData() instanceof DynamicObject) {
                        DynamicObject schema = (DynamicObject) subTask.getData();
                        e = new KDBizException(
                                String.format(
                                        ResManager.loadKDString("“%s”的度量映射中，存在无法转换为数值的文本类型字段",
                                                "SyncDataRunnable_12", "macc-faf-business", new Object[0]),
                                        schema.getString("number") + schema.getString("name")));
                    }
					onFailMessage(subTask, ResManager.loadKDString("执行取数任务失败", "SyncDataRunnable_3", "macc-faf-business", new Object[0]), e);
				} finally {
				    semaphore.release();
				}
			}
			
		});
        return runnable;
    }

    /**
     * After a failed extraction only the lock is released, since the failing callback already
     * reported. With no jobs at all, the summary succeeds without running and sumFinished is
     * called. Otherwise the lock stays held until the summary job ends.
     */
    private void exeSummary() {
		if (haveFailSyncTask) {
			unlock();
			return;
		}
		if (!haveSyncDataJob) {
			unlock();
			releaseSubTask(summaryTask, SubTaskStatusEnum.SUCCEED, ResManager.loadKDString("没有满足条件的数据", "SyncDataRunnable_2", "macc-faf-business", new Object[0])); // 无可汇总数据时，任务直接标记为成功
			getCallBack().sumFinished(org, period);
			return;
		}
		// 执行完全部子任务后执行汇总
		AlgoXSummaryExecutor executor = new AlgoXSummaryExecutor(model.getDynamic(), getDataSyncParams());
        JobSession jobSession = executor.exec();
        // A missing session is treated as a failed summary; onFailMessage also releases the lock.
        if (jobSession == null) {
			onFailMessage(summaryTask, ResManager.loadKDString("创建汇总任务失败", "SyncDataRunnable_5", "macc-faf-business", new Object[0]), null);
			return;
		}
		commitSubTask(summaryTask, jobSession.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack(){

			@Override
			public void onFinished() {
				// The lock is released before the subtask is closed and before the data checks
				// run.
				unlock();
				releaseSubTask(summaryTask, SubTaskStatusEnum.SUCCEED, "");
				afterExecuteUnLock();
				getCallBack().sumFinished(org, period);
			}

			@Override
			public void onFailed(Exception e) {
				onFailMessage(summaryTask, ResManager.loadKDString("执行汇总任务失败", "SyncDataRunnable_8", "macc-faf-business", new Object[0]), e);
			}
			
		}));
	}

	/**
	 * Runs after the summary's lock release; it only runs the data checks.
	 */
	private void afterExecuteUnLock(){
        executeCheck();
    }

	/**
	 * ClickHouse-backed models can only be cleared by org and period, so a date time type throws.
	 * run reports that as a failed launch before any job starts. Other models delete by the full
	 * DataSyncParams scope.
	 */
	private void deleteModelData() {
		DataSyncParams syncParams = getDataSyncParams();
		if (model.isCK()) {
			if (TimeTypeEnum.DATE.getCode().equals(syncParams.getTimeType()))
				throw new KDBizException("not support date dimension by ClickHouse.");
			model.deleteData(org, period);
		} else {
			model.deleteData(syncParams);
		}
	}

	/**
	 * When both org and period are set, a period-type DTO for that one pair is built and the
	 * injected DTO is ignored; otherwise the injected DTO is returned.
	 */
	private DataExtractingDTO getDataExtractingDTO() {
		if (org != null && period != null) { // 指定一个组织期间获取数据
			return new DataExtractingDTO(Collections.singleton(org),
					TimeTypeEnum.PERIOD.getCode(), null, null,
					model.getPeriodEntitynumber(),
					Collections.singleton(period), model.getOrgNumber(), model.getPeriodNumber());
		} else {
			return dataExtDTO;
		}
	}
	
	public void setDataExtractingDTO(DataExtractingDTO dataExtDTO) {
		this.dataExtDTO = dataExtDTO;
	}
	
	/**
	 * Period type scopes the delete and summary to the single org and period fields. Other types
	 * copy the DTO's org set, time type and date range, with no period set.
	 */
	private DataSyncParams getDataSyncParams() {
		DataSyncParams params = new DataSyncParams();
		if(TimeTypeEnum.PERIOD.getCode().equals(dataExtDTO.getTimeType())) {
			params.getOrgIdSet().add(org);
			params.getPeriodIdSet().add(period);
			params.setTimeType(TimeTypeEnum.PERIOD.getCode());
		} else {
			params.setOrgIdSet(dataExtDTO.getOrgIdSet());
			params.setTimeType(dataExtDTO.getTimeType());
			params.setStartDate(dataExtDTO.getStartDate());
			params.setEndDate(dataExtDTO.getEndDate());
		}
		return params;
	}
	
	/**
	 * When this is false, every task-service call and the data check are skipped.
	 */
	private boolean isRegisterTask() {
		return this.dataExtDTO.isRegisterTask();
	}
	
	/**
	 * Does nothing when run never created the lock.
	 */
	private void unlock() {
		if (lock != null)
			lock.unlock();
	}
	
	/**
	 * Unlocks first, so every reported failure frees the model. Text is base + "：" + detail + "。".
	 * The cause message outranks the exception message, a temp_file_limit hit becomes the
	 * disk-space text, and a KDException cause overrides both. Example: base "X" with a
	 * KDException cause "Y" gives "X：Y。"; no exception gives "X。".
	 */
	private void onFailMessage(SubTask subTask, String message, Exception e) {
		unlock();
		StringBuilder sb = new StringBuilder(message);
		if (e != null) {
			logger.error("faf-sync-data: onFailMessage", e);
			String errMessage = e.getMessage();
	        if (e.getCause() != null) 
	        	errMessage = e.getCause().getMessage();
	        if (errMessage != null && errMessage.contains("temp_file_limit"))
	        	errMessage = ResManager.loadKDString("获取的数据量超出磁盘空间，请修改取数条件重新取数或联系系统管理员。", "SyncDataRunnable_10", "macc-faf-business", new Object[0]);
	        if (e.getCause() instanceof KDException) {
	            errMessage = e.getCause().getMessage();
            }
			sb.append("：").append(errMessage);
		}
		sb.append("。");
		String collectMessage = sb.toString();
		releaseSubTask(subTask, SubTaskStatusEnum.FAILED, collectMessage);
		// The node log is updated only when a node log id and a subtask exist. The lock-busy text,
		// matched by equality, marks the node pending; other failures are prefixed with the
		// subtask info, quotes stripped.
		if (dataExtDTO.getNodeLogId() != null && subTask != null) {
			String text = ResManager.loadKDString("分析模型已有执行中的任务，请待任务执行完成后再进行数据获取"
				+ "，您也可前往任务管理平台查看执行中的任务情况", "SyncDataRunnable_9", "macc-faf-business", new Object[0]);
			if (text.equals(message)) {
	            TaskArrangeServiceHelper.taskPending(dataExtDTO.getNodeLogId(), collectMessage);
			} else {
			    TaskArrangeServiceHelper.taskFail(dataExtDTO.getNodeLogId(), requestId, StringUtils.isNotEmpty(subTask.getTaskInfo()) ?
                        subTask.getTaskInfo().replace("\"", "") + ": " + collectMessage : collectMessage, false);
            }
		}
		// The callback receives the final text on every failure path.
		getCallBack().onFail(org, period, collectMessage);
	}
	
	private String pushSubTask(int subTaskIndex, String subtaskname) {
		if (!isRegisterTask()) {
			return "";
		}
		try {
			TaskInstParams params = new TaskInstParams();
			params.put("subTaskCount",this.taskCount);
			params.put("requestId",this.requestId);
			params.put("orgId", this.org);
			params.put("periodId", this.period);
			params.put("taskExecType", dataExtDTO.getTaskExecType());
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("subTaskIndex", subTaskIndex);
			map.put("subTaskName",subtaskname);
			map.put("subTaskStatus",SubTaskStatusEnum.TODO.getCode());
			List<Map<String,Object>> mapList = Collections.singletonList(map);
			params.put("subTaskInfos", mapList);
			
			GenericServiceResult<String> result = TaskInstServiceHelper.update(params);
			if(result.getSuccess()) {
				return (String) result.getData();
			}else {
				if (logger.isInfoEnabled()) {
					logger.info("faf-sync-data:pushSubTask fail: {} ",result.getMessage());
				}
			}
		} catch (Exception ex) {
			logger.error("faf-sync-data:pushSubTask Exception:",ex);
		}
		return null;
	}
	
	/**
	 * Marks the subtask PROCESSING with the AlgoX job id; service errors are logged, never
	 * rethrown.
	 */
	private void commitSubTask(SubTask pushSubTask, String jobId) {
		if (!isRegisterTask()) {
			return;
		}
		try {
			TaskInstParams params = new TaskInstParams();
			params.put("subTaskCount", taskCount);
			params.put("requestId", requestId);
			params.put("orgId", this.org);
			params.put("periodId", this.period);
			Map<String, Object> map = new HashMap<>();
			map.put("subTaskIndex", pushSubTask.getIndex());
			map.put("subTaskStatus",SubTaskStatusEnum.PROCESSING.getCode());
			map.put("jobId",jobId);
			
			params.put("subTaskInfos", Collections.singletonList(map));
			GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
			
			if(!result.getSuccess()) {
				if (logger.isInfoEnabled()) {
					logger.info("faf-sync-data:commitSubTask fail:{}",result.getMessage());
				}
			}else {
				Object data = result.getData();
				if (logger.isInfoEnabled()) {
					logger.info("faf-sync-data:commitSubTask success: {}",data);
				}
			}
		} catch (Exception ex) {
			logger.error("faf-sync-data:commitSubTask Exception:",ex);
		}
	}
	
	/**
	 * Sets the final status and comment; a null subtask is ignored, and service errors are logged,
	 * never rethrown.
	 */
	private void releaseSubTask(SubTask subTask, SubTaskStatusEnum subTaskStatus, String subTaskComment) {
		if (!isRegisterTask()) {
			return;
		}
		try {
			if (subTask == null) return; 
			TaskInstParams params = new TaskInstParams();
			params.put("subTaskCount", taskCount);
			params.put("requestId", requestId);
			params.put("orgId", org);
			params.put("periodId", period);
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("subTaskIndex",subTask.getIndex());
			map.put("subTaskStatus",subTaskStatus.getCode());
			map.put("subTaskComment",subTaskComment);
			
			params.put("subTaskInfos", Collections.singletonList(map));
			GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
			if(!result.getSuccess()) {
				if (logger.isInfoEnabled()) {
					logger.info("faf-sync-data:releaseSubTask fail: {}",result.getMessage());
				}
			}else {
				if (logger.isInfoEnabled()) {
					logger.info("faf-sync-data:releaseSubTask success: {}",result.getData());
				}
			}
		}catch(Exception ex) {
			logger.error("faf-sync-data:releaseSubTask Exception:",ex);
		}
	}
	
	/**
	 * Runs the end-of-sync data-check rules for this batch, org and period, only when registration
	 * is on. A non-success code is only logged and exceptions are caught, so checks never change
	 * the sync outcome.
	 */
	public void executeCheck(){
        try {
        	if(isRegisterTask()) {
        		DataCheckRuleExecParams params = getDataCheckRuleExecParams();
                DataCheckRuleExecutor executor = DataCheckRuleExecutor.create(params);
                ErrorCode exec = executor.execute();
                if (!"success".equals(exec.getCode())) {
                    if (logger.isInfoEnabled()) {
                        logger.info("executeCheck fail: {}", exec.getMessage());
                    }
                }
        	}
        } catch (Exception ex) {
        	logger.error("executeCheck:",ex);
        }
    }

    private DataCheckRuleExecParams getDataCheckRuleExecParams() {
        DataCheckRuleExecParams params = new DataCheckRuleExecParams();
        params.setBatchNo(this.dataExtDTO.getBatchNo());
        params.setModelPkvalue((Long)this.model.getPkValue());
        params.setOrgList(Collections.singletonList(this.org));
        params.setPeriodList(Collections.singletonList(this.period));
        params.setRunmode(DataCheckRunModeEnum.AUTO_END_SYNC_DATA.getCode());
        // Check messages are sent only when the task was executed manually.
        params.setSendMessage(TaskExecTypeEnum.MANUAL.getCode().equals(this.dataExtDTO.getTaskExecType()));
        return params;
    }
}
