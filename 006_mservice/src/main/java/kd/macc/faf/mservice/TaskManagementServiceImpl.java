package kd.macc.faf.mservice;

import kd.bos.service.GenericServiceResult;
import kd.macc.faf.management.bo.param.request.TaskParam;
import kd.macc.faf.management.bo.result.TaskManagementResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskResultCodeEnum;
import kd.macc.faf.management.exec.processor.manage.TaskManagementProcessor;
import kd.macc.faf.management.factory.TaskManagementProcessorFactory;
import kd.macc.faf.management.factory.TaskParamFactory;

public class TaskManagementServiceImpl implements TaskManagementService {

    @Override
    public GenericServiceResult<Object> registerTask(String jsonParam) {
        return process(TaskOptTypeEnum.REGISTER, jsonParam);
    }

    @Override
    public GenericServiceResult<Object> updateTaskStatus(String jsonParam) {
        return process(TaskOptTypeEnum.UPDATE, jsonParam);
    }

    @Override
    public GenericServiceResult<Object> queryTask(String jsonParam) {
        return process(TaskOptTypeEnum.QUERY, jsonParam);
    }

    private GenericServiceResult<Object> process(TaskOptTypeEnum taskOptTypeEnum, String jsonParam) {
        TaskParam taskParam = TaskParamFactory.get(taskOptTypeEnum, jsonParam);
        TaskManagementProcessor<TaskParam> processor = TaskManagementProcessorFactory.get(taskOptTypeEnum);
        TaskManagementResult result = processor.process(taskParam);
        GenericServiceResult<Object> rst = new GenericServiceResult<>();
        rst.setSuccess(TaskResultCodeEnum.SUCCESS.getCode().equals(result.getCode()));
        rst.setCode(result.getCode());
        rst.setMessage(result.getErrorMessage());
        rst.setData(result.getData());
        return rst;
    }
}
