/*
 * Lazily builds executors and caches one executor per operation-type code, so every later get for
 * the same type returns the same shared instance. get rejects a null type and then uses
 * ConcurrentHashMap.computeIfAbsent. This runs create at most once per key, even when calls happen
 * at the same time. create maps REGISTER, UPDATE, BATCH_UPDATE and QUERY to concrete executor
 * classes and builds them through their no-argument constructors. Any other type raises
 * TaskInitException.
 */
package kd.macc.faf.management.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exception.TaskInitException;
import kd.macc.faf.management.exec.executor.BatchUpdateTaskManagementExecutor;
import kd.macc.faf.management.exec.executor.QueryTaskManagementExecutor;
import kd.macc.faf.management.exec.executor.RegisterTaskManagementExecutor;
import kd.macc.faf.management.exec.executor.TaskManagementExecutor;
import kd.macc.faf.management.exec.executor.UpdateTaskManagementExecutor;

/**
 * <p>
 * 取数任务管理执行器工厂
 * <p>
 */
public class TaskManagementExecutorFactory {

    private final static Log logger = LogFactory.getLog(TaskManagementExecutorFactory.class);

    // 操作类型编码值  ->  执行器对象
    private final static Map<String, TaskManagementExecutor> taskExecutorMap = new ConcurrentHashMap<>();

    /**
     * The caller chooses T, and the cast is unchecked, so asking for the wrong executor subtype
     * fails with a ClassCastException at the call site.
     */
    public static <T extends TaskManagementExecutor> T get(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
        if (taskOptTypeEnum == null) {
            throw new TaskInitException(ResManager.loadKDString("[TaskManagementExecutorFactory] 任务操作类型枚举值不能为空。", "TaskManagementExecutorFactory_0", "macc-faf-business", new Object[0]));
        }
        String key = taskOptTypeEnum.getCode();
        // If create throws, computeIfAbsent rethrows the exception and stores nothing, so a later
        // call for the same type tries to create the executor again.
        return (T) taskExecutorMap.computeIfAbsent(key, k -> create(taskOptTypeEnum));
    }

    /**
     * Because create runs inside a lambda passed to computeIfAbsent, TaskInitException has to be
     * unchecked for this code to compile.
     */
    private static <T extends TaskManagementExecutor> T create(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
        Class clazz;
        switch (taskOptTypeEnum) {

            case REGISTER:
                clazz = RegisterTaskManagementExecutor.class;
                break;

            case UPDATE:
                clazz = UpdateTaskManagementExecutor.class;
                break;

            case BATCH_UPDATE:
                clazz = BatchUpdateTaskManagementExecutor.class;
                break;

            case QUERY:
                clazz = QueryTaskManagementExecutor.class;
                break;

            default:
                // An enum constant without a case here fails with its code in the message and is
                // never cached.
                throw new TaskInitException(String.format(ResManager.loadKDString("“TaskManagementExecutorFactory”不支持任务操作类型枚举值“%s”。", "TaskManagementExecutorFactory_1", "macc-faf-business", new Object[0]), taskOptTypeEnum.getCode()));
        }
        try {
            // Uses reflection with the public no-argument constructor. Any failure is logged with
            // its cause, and only a generic TaskInitException reaches the caller.
            return (T) clazz.newInstance();
        } catch (Exception ex) {
            logger.error("[TaskManagementExecutorFactory] 初始化任务执行器对象失败", ex);
            throw new TaskInitException(ResManager.loadKDString("“TaskManagementExecutorFactory”初始化任务执行器对象失败。", "TaskManagementExecutorFactory_2", "macc-faf-business", new Object[0]));
        }
    }

}
