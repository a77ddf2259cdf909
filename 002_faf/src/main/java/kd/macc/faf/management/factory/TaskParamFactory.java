/*
 * Turns a request's JSON text into the parameter class that matches its operation type. Unlike the
 * executor and processor factories, it caches nothing, so each call returns a new object. get
 * rejects a null type and passes the work to create. create picks the RegisterTaskParam,
 * UpdateTaskParam, BatchUpdateTaskParam or QueryTaskParam class. Blank input gives an empty
 * instance; otherwise SerializationUtils deserializes the JSON into that class.
 */
package kd.macc.faf.management.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.management.bo.param.request.BatchUpdateTaskParam;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.faf.management.bo.param.request.TaskParam;
import kd.macc.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskInitException;

/**
 * <p>
 * 取数任务参数工厂
 * <p>
 */
public class TaskParamFactory {

    private final static Log logger = LogFactory.getLog(TaskParamFactory.class);

    /**
     * jsonData may be null or blank, and either case yields a default-constructed parameter object
     * instead of an error.
     */
    public static <T extends TaskParam> T get(TaskOptTypeEnum taskOptTypeEnum, String jsonData) throws TaskInitException {
        if (taskOptTypeEnum == null) {
            throw new TaskInitException(ResManager.loadKDString("[TaskParamFactory] 任务操作类型枚举值不能为空。", "TaskParamFactory_0", "macc-faf-business", new Object[0]));
        }
        return create(taskOptTypeEnum, jsonData);
    }

    private static <T extends TaskParam> T create(TaskOptTypeEnum taskOptTypeEnum, String jsonData) throws TaskInitException {
        Class clazz;
        // The class chosen here decides which fields the JSON is read into. An UPDATE request, for
        // example, becomes an UpdateTaskParam.
        switch (taskOptTypeEnum) {

            case REGISTER:
                clazz = RegisterTaskParam.class;
                break;

            case UPDATE:
                clazz = UpdateTaskParam.class;
                break;

            case BATCH_UPDATE:
                clazz = BatchUpdateTaskParam.class;
                break;


            case QUERY:
                clazz = QueryTaskParam.class;
                break;

            default:
                // Any operation type outside the four cases is reported with its code.
                throw new TaskInitException(String.format(ResManager.loadKDString("“TaskParamFactory”任务操作类型枚举值“%s”不存在。", "TaskParamFactory_1", "macc-faf-business", new Object[0]), taskOptTypeEnum.getCode()));
        }
        try {
            T taskParam;
            // Blank covers null, empty and whitespace-only text; each of these skips
            // deserialization.
            if (StringUtils.isBlank(jsonData)) {
                taskParam = (T) clazz.newInstance();
            } else {
                taskParam = (T) SerializationUtils.fromJsonString(jsonData, clazz);
            }
            return taskParam;
        } catch (Exception ex) {
            // Malformed JSON or a failed construction is logged with its cause and rethrown as a
            // generic TaskInitException.
            logger.error("[TaskParamFactory] 初始化任务参数对象失败", ex);
            throw new TaskInitException(ResManager.loadKDString("[TaskParamFactory] 初始化任务参数对象失败。", "TaskParamFactory_2", "macc-faf-business", new Object[0]));
        }
    }

}
