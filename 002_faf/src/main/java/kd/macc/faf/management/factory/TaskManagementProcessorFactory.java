/*
 * Lazily builds processors and caches one processor per operation-type code, so each cached
 * processor is shared by every caller of that type. get rejects a null type, then calls
 * ConcurrentHashMap.computeIfAbsent. This runs create at most once per key, even under concurrent
 * calls. create maps REGISTER, UPDATE, BATCH_UPDATE and QUERY to their processor classes and
 * builds them through their no-argument constructors. Any other type raises TaskInitException.
 */
package kd.macc.faf.management.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskInitException;
import kd.macc.faf.management.exec.processor.manage.BatchUpdateTaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.QueryTaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.RegisterTaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.TaskManagementProcessor;
import kd.macc.faf.management.exec.processor.manage.UpdateTaskManagementProcessor;

/**
 * <p>
 * 取数任务管理执行工厂
 * <p>
 */
public class TaskManagementProcessorFactory {

    private final static Log logger = LogFactory.getLog(TaskManagementProcessorFactory.class);

    // 操作类型编码值  ->  过程处理器对象
    private final static Map<String, TaskManagementProcessor> taskProcessorMap = new ConcurrentHashMap<>();

    /**
     * T is not checked: the cast is unchecked, so a caller expecting the wrong subtype gets a
     * ClassCastException where it uses the result.
     */
    public static <T extends TaskManagementProcessor> T get(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
        if (taskOptTypeEnum == null) {
            throw new TaskInitException(ResManager.loadKDString("[TaskManagementProcessorFactory] 任务操作类型枚举值不能为空。", "TaskManagementProcessorFactory_0", "macc-faf-business", new Object[0]));
        }
        String key = taskOptTypeEnum.getCode();
        // When create throws, computeIfAbsent stores no mapping, so the failure repeats or
        // recovers on the next call instead of being cached.
        return (T) taskProcessorMap.computeIfAbsent(key, k -> create(taskOptTypeEnum));
    }

    /**
     * This runs inside the computeIfAbsent lambda, which only compiles because TaskInitException
     * is unchecked.
     */
    private static <T extends TaskManagementProcessor> T create(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {

        Class clazz;
        switch (taskOptTypeEnum) {

            case REGISTER:
                clazz = RegisterTaskManagementProcessor.class;
                break;

            case UPDATE:
                clazz = UpdateTaskManagementProcessor.class;
                break;

            case BATCH_UPDATE:
                clazz = BatchUpdateTaskManagementProcessor.class;
                break;


            case QUERY:
                clazz = QueryTaskManagementProcessor.class;
                break;

            default:
                // Unsupported types report their code in the message and leave the cache
                // unchanged.
                throw new TaskInitException(String.format(ResManager.loadKDString("“TaskManagementProcessorFactory”不支持任务操作类型枚举值“%s”。", "TaskManagementProcessorFactory_1", "macc-faf-business", new Object[0]), taskOptTypeEnum.getCode()));
        }

        try {
            // Builds the processor by reflection with the no-argument constructor. For UPDATE,
            // that constructor passes TaskOptTypeEnum.UPDATE to the superclass.
            return (T) clazz.newInstance();
        } catch (Exception ex) {
            // The real cause appears only in this log entry; the thrown exception carries a
            // generic localized message.
            logger.error("[TaskManagementProcessorFactory] 初始化任务过程处理器对象失败", ex);
            throw new TaskInitException(ResManager.loadKDString("“TaskManagementProcessorFactory”初始化任务过程处理器对象失败。", "TaskManagementProcessorFactory_2", "macc-faf-business", new Object[0]));
        }
    }

}
