package kd.macc.faf.mservice;

import kd.bos.service.GenericServiceResult;

/**
 * 取数任务管理服务：参数为任务参数的 JSON 串
 */
public interface TaskManagementService {

    /**
     * 注册任务
     */
    GenericServiceResult<Object> registerTask(String jsonParam);

    /**
     * 更改任务状态
     */
    GenericServiceResult<Object> updateTaskStatus(String jsonParam);

    /**
     * 查询任务
     */
    GenericServiceResult<Object> queryTask(String jsonParam);
}
