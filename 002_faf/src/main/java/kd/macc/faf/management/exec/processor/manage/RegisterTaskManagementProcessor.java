/*
 * Validates a task registration request and refuses it when matching tasks already exist for the
 * same analysis model, organization-period pairs and business key. checkParam requires every
 * mandatory field in a fixed order and reports the first failure. beforeExecute then queries
 * existing tasks twice. Tasks that are waiting or running always cancel the registration. Tasks
 * that already succeeded cancel it with a confirmation code unless the request sets the force
 * flag. Registration keeps task distribution off by overriding isTriggerDistribute.
 */
package kd.macc.faf.management.exec.processor.manage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.faf.management.bo.result.ParamCheckResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.enums.TaskTypeEnum;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

public class RegisterTaskManagementProcessor extends TaskManagementProcessor<RegisterTaskParam> {

    private static final Log logger = LogFactory.getLog(RegisterTaskManagementProcessor.class);

    public RegisterTaskManagementProcessor() {
        super(TaskOptTypeEnum.REGISTER);
    }

    @Override
    ParamCheckResult checkParam(RegisterTaskParam registerTaskParam) {

        logger.info(String.format("[RegisterTaskManagementProcessor - checkParam - 取数任务注册请求参数] registerTaskParam : %s", registerTaskParam.toString()));

        // 注册请求体的非空字段有效性校验

        // 云ID
        String cloudId = registerTaskParam.getCloudId();
        if (StringUtils.isBlank(cloudId)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("“云ID”不能为空。",
                    "RegisterTaskManagementProcessor_0", "macc-faf-business", new Object[0]));
        }

        // appId
        String appId = registerTaskParam.getAppId();
        if (StringUtils.isBlank(appId)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("appId不能为空。",
                    "RegisterTaskManagementProcessor_1", "macc-faf-business", new Object[0]));
        }

        // 任务类型
        String taskType = registerTaskParam.getTaskType();
        if (StringUtils.isBlank(taskType)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("任务类型不能为空。",
                    "RegisterTaskManagementProcessor_2", "macc-faf-business", new Object[0]));
        }

        // The enum lookup throws for an unknown type code, and its message is returned as the
        // validation error, so the caller sees why the code was rejected.
        try {
            TaskTypeEnum.getEnumByCode(taskType);
        } catch (Exception exception) {
            return ParamCheckResult.of(false, exception.getMessage());
        }

        // 分析模型ID
        Long anaModelId = registerTaskParam.getAnaModelId();
        // IDs must be positive; null, zero and negative values fail with the same message.
        if (anaModelId == null || anaModelId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("分析模型id不合法。",
                    "RegisterTaskManagementProcessor_3", "macc-faf-business", new Object[0]));
        }

        // 请求ID
        Long requestId = registerTaskParam.getRequestId();
        if (requestId == null || requestId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("请求id不合法。",
                    "RegisterTaskManagementProcessor_4", "macc-faf-business", new Object[0]));
        }

        // 创建人ID
        Long creatorId = registerTaskParam.getCreatorId();
        if (creatorId == null || creatorId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("创建人id不合法。",
                    "RegisterTaskManagementProcessor_5", "macc-faf-business", new Object[0]));
        }

        // 组织和期间
        List<OrgPeriodCombBO> orgPeriodIds = registerTaskParam.getOrgPeriodIds();
        // A null or empty list fails, and a list with at least one pair passes.
        if (CollectionUtils.isEmpty(orgPeriodIds)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("“组织”和“期间”须至少一个不为空。",
                    "RegisterTaskManagementProcessor_6", "macc-faf-business", new Object[0]));
        }

        // 业务Key值
        String businessKey = registerTaskParam.getBusinessKey();
        if (StringUtils.isBlank(businessKey)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("业务Key参数值不能为空。",
                    "RegisterTaskManagementProcessor_12", "macc-faf-business", new Object[0]));
        }

        // 任务执行类型
        String taskExecType = registerTaskParam.getTaskExecType();
        if (StringUtils.isBlank(taskExecType)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("请按要求填写任务执行类型参数值。",
                    "RegisterTaskManagementProcessor_8", "macc-faf-business", new Object[0]));
        }

        return ParamCheckResult.of(true, "");
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<RegisterTaskParam> beforeWrapperParam) {

        // Cancellation is signalled by setting the cancel flag, error code and message on this
        // same wrapper, which the base class manage method reads afterwards.
        RegisterTaskParam registerTaskParam = beforeWrapperParam.getParam();

        // 查询存在待执行或执行中的任务
        DynamicObject[] waitingTaskDys = getExistTaskByStatuses(registerTaskParam
                , TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode());

        // This check runs before the force flag is read, so a waiting or running task blocks
        // registration even when force is true.
        if (!ArrayUtils.isEmpty(waitingTaskDys)) {
            // 构建错误提示

            // 任务类型
            TaskTypeEnum taskTypeEnum = TaskTypeEnum.getEnumByCode(waitingTaskDys[0].getString("tasktype"));

            // 获取组织名
            Set<String> orgNames = Arrays.stream(waitingTaskDys)
                    .map(dy -> dy.getDynamicObject("org").getString("name")).collect(Collectors.toSet());

            // More than ten distinct names collapse to the first ten plus the total, e.g. 12
            // organizations give ten names joined by "、" and the count 12; ten or fewer names are
            // all listed.
            String orgNameStr = orgNames.size() > 10 ? String.format(ResManager.loadKDString("%1$s等%2$s个组织"
                    , "RegisterTaskManagementProcessor_11", "macc-faf-business", new Object[0])
                            , orgNames.stream().limit(10).collect(Collectors.joining("、")), orgNames.size())
                                : String.join("、", orgNames);

            beforeWrapperParam.setCancel(true);
            // CLIENT_ERROR_401 marks a hard refusal, distinct from the TO_CONFIRM code used below
            // for tasks that already succeeded.
            beforeWrapperParam.setErrorCode(TaskResultCodeEnum.CLIENT_ERROR_401.getCode());
            beforeWrapperParam.setCancelMessage(String.format(ResManager.loadKDString("所选组织在该期间已有待执行或执行中的任务，请重新选择组织。（组织：%1$s；期间：%2$s；任务类型：%3$s）",
                    "RegisterTaskManagementProcessor_9", "macc-faf-business", new Object[0]), orgNameStr
                        , waitingTaskDys[0].getDynamicObject("period").getString("name"), taskTypeEnum.getText()));
            // Returning here skips the success check, so at most one cancellation message is set.
            return;
        }

        // 强制标识
        boolean force = registerTaskParam.isForce();
        // With force set, tasks that already succeeded are ignored and registration proceeds to
        // the executor.
        if(force){
            return;
        }

        // 查询已执行成功、需确认是否重复执行的任务
        DynamicObject[] succeedTaskDys = getExistTaskByStatuses(registerTaskParam
                , TaskStatusEnum.SUCCEED.getCode());

        if (!ArrayUtils.isEmpty(succeedTaskDys)) {
            // 构建错误提示

            // 任务类型
            TaskTypeEnum taskTypeEnum = TaskTypeEnum.getEnumByCode(succeedTaskDys[0].getString("tasktype"));

            // 获取组织名
            Set<String> orgNames = Arrays.stream(succeedTaskDys)
                    .map(dy -> dy.getDynamicObject("org").getString("name")).collect(Collectors.toSet());

            String orgNameStr = orgNames.size() > 10 ? String.format(ResManager.loadKDString("%1$s等%2$s个组织"
                    , "RegisterTaskManagementProcessor_11", "macc-faf-business", new Object[0])
                            , orgNames.stream().limit(10).collect(Collectors.joining("、")), orgNames.size())
                                : String.join("、", orgNames);

            beforeWrapperParam.setCancel(true);
            // TO_CONFIRM is returned instead of a hard error; resubmitting with force set skips
            // this check, as the branch above shows.
            beforeWrapperParam.setErrorCode(TaskResultCodeEnum.TO_CONFIRM.getCode());
            beforeWrapperParam.setCancelMessage(String.format(ResManager.loadKDString("所选组织（%1$s）在此期间（%2$s）已执行过该任务（%3$s），请确认是否继续执行。",
                    "RegisterTaskManagementProcessor_10", "macc-faf-business", new Object[0]), orgNameStr,
                    succeedTaskDys[0].getDynamicObject("period").getString("name")
                        , taskTypeEnum.getText()));
        }
    }

    /**
     * Builds a query parameter through the factory, filters by the registration's analysis model,
     * organization-period pairs, business key and the given statuses, then loads the matching task
     * records; an empty result means no conflict. The request ID and creator are not part of the
     * match, so tasks from other requests also count.
     */
    protected DynamicObject[] getExistTaskByStatuses(RegisterTaskParam registerTaskParam, String... taskStatuses) {
        // 按任务状态查询已存在的任务
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setModelId(registerTaskParam.getAnaModelId());
        queryTaskParam.setOrgPeriodIds(registerTaskParam.getOrgPeriodIds());
        queryTaskParam.setTaskStatuses(Stream.of(taskStatuses).collect(Collectors.toList()));
        queryTaskParam.setBusinessKey(registerTaskParam.getBusinessKey());

        return TaskManagementDataHelper.loadDysByParam(queryTaskParam);
    }

    @Override
    protected boolean isTriggerDistribute(RegisterTaskParam param) {
        // Registration never triggers distribution from process, even after a successful execute.
        return false;
    }
}
