/*
 * Runs each task management request through one fixed pipeline: validate the parameter, let the
 * subclass inspect or cancel it, call the executor chosen for the operation type, then optionally
 * trigger task distribution. Validation, cancellation and execution failures are turned into a
 * result code and message instead of being thrown.
 */
package kd.macc.faf.management.exec.processor.manage;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.request.TaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.bo.result.TaskManagementResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.exception.TaskExecuteException;
import kd.macc.faf.management.exec.executor.TaskManagementExecutor;
import kd.macc.faf.management.exec.processor.Processor;
import kd.macc.faf.management.factory.TaskManagementExecutorFactory;
import kd.macc.faf.management.helper.TaskDistributor;

public abstract class TaskManagementProcessor<P extends TaskParam> implements Processor<P> {

    private static final Log logger = LogFactory.getLog(TaskManagementProcessor.class);

    protected final TaskOptTypeEnum taskOptTypeEnum;

    protected TaskManagementExecutor<P> taskManagementExecutor;

    public TaskManagementProcessor(TaskOptTypeEnum taskOptTypeEnum) {
        this.taskOptTypeEnum = taskOptTypeEnum;
        // The executor is resolved once per processor instance, from the operation type passed in
        // by the subclass constructor.
        this.taskManagementExecutor = TaskManagementExecutorFactory.get(this.taskOptTypeEnum);
    }

    @Override
    public TaskManagementResult process(P requestData) {

        ParamCheckResult checkResult = checkParam(requestData);
        // An invalid parameter stops before beforeExecute or the executor runs, so hooks may rely
        // on checkParam having passed.
        if (!checkResult.isValid()) {
            return TaskManagementResult.of(TaskResultCodeEnum.CLIENT_ERROR.getCode(), checkResult.getErrorMessage());
        }

        TaskManagementResult resp = manage(requestData);
        // Only a SUCCESS code reaches the distribution step; cancelled or failed requests return
        // their code unchanged.
        if (TaskResultCodeEnum.SUCCESS != TaskResultCodeEnum.getEnumByCode(resp.getCode())) {
            return resp;
        }

        // 按需触发任务调度
        if (isTriggerDistribute(requestData)) {
            TaskDistributor.getInstance().triggerTaskDistribute();
        }

        return resp;
    }

    /**
     * 校验请求参数
     */
    abstract ParamCheckResult checkParam(P param);

    private TaskManagementResult manage(P taskParam) {

        // 构建任务管理前置参数
        BeforeWrapperParam<P> beforeWrapperParam = BeforeWrapperParam.of(taskParam, false, "", "");

        // 任务管理执行前
        beforeExecute(beforeWrapperParam);

        // The result starts with an empty code and message, and every branch below overwrites the
        // code.
        TaskManagementResult taskManagementResult = TaskManagementResult.of("", "");

        // 未经取消
        if (!beforeWrapperParam.isCancel()) {
            try {
                // The executor's return value becomes the result data, and SUCCESS is set only
                // after execute returns normally.
                taskManagementResult.setData(taskManagementExecutor.execute(taskParam));
                taskManagementResult.setCode(TaskResultCodeEnum.SUCCESS.getCode());
            } catch (TaskExecuteException taskExecuteException) {
                // The cause's message is used when there is a cause, so a wrapped exception
                // reports the underlying error text.
                String errorMessage = taskExecuteException.getCause() != null ? taskExecuteException.getCause().getMessage()
                        : taskExecuteException.getMessage();

                // Task execution exceptions are reported as client errors, while the next catch
                // reports any other exception as a server error; the more specific catch has to
                // stay first.
                taskManagementResult.setCode(TaskResultCodeEnum.CLIENT_ERROR.getCode());
                taskManagementResult.setErrorMessage(errorMessage);

                logger.error("[TaskManagementProcessor - manage] 任务执行异常", taskExecuteException);

            } catch (Exception exception) {

                String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();

                taskManagementResult.setCode(TaskResultCodeEnum.SERVER_ERROR.getCode());
                taskManagementResult.setErrorMessage(errorMessage);

                logger.error("[TaskManagementProcessor - manage] 系统异常", exception);
            }
        } else {
            // A cancelled request takes its code and message from the wrapper as beforeExecute set
            // them.
            taskManagementResult.setCode(beforeWrapperParam.getErrorCode());
            taskManagementResult.setErrorMessage(beforeWrapperParam.getCancelMessage());
        }

        return taskManagementResult;
    }

    /**
     * 任务管理执行前
     */
    protected void beforeExecute(BeforeWrapperParam<P> beforeWrapperParam) {

    }

    /**
     * 是否触发调度
     */
    protected boolean isTriggerDistribute(P param) {
        // Off by default; a subclass can turn it on per request.
        return false;
    }
}
