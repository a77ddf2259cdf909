/*
 * Keeps one lazily created instance that looks up the update executor from the factory once. Each
 * trigger then builds an update parameter from the factory, with a null argument, and hands it to
 * that executor.
 */
package kd.macc.faf.management.helper;

import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exec.executor.UpdateTaskManagementExecutor;
import kd.macc.faf.management.factory.TaskManagementExecutorFactory;
import kd.macc.faf.management.factory.TaskParamFactory;

/**
 * 任务分发助手，用于任务分发
 */
public class TaskDistributor {

	private final UpdateTaskManagementExecutor taskManagementExecutor;

	private TaskDistributor() {
		this.taskManagementExecutor = (UpdateTaskManagementExecutor) TaskManagementExecutorFactory.get(TaskOptTypeEnum.UPDATE);
	}

	/**
	 * The JVM initializes the holder class only on the first getInstance call, so the constructor
	 * runs exactly once and is thread-safe without explicit locking.
	 */
	private static class TaskDistributeHolder {
		private static final TaskDistributor INSTANCE = new TaskDistributor();
	}

	public static TaskDistributor getInstance() {
		return TaskDistributeHolder.INSTANCE;
	}

	/**
	 * 触发任务分发
	 */
	public void triggerTaskDistribute() {
		UpdateTaskParam updateTaskParam = (UpdateTaskParam) TaskParamFactory.get(TaskOptTypeEnum.UPDATE, null);
		taskManagementExecutor.execute(updateTaskParam);
	}
}
