package kd.macc.faf.engine.task.status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作任务状态：记录每个任务最近一次的进度说明，供界面查询
 */
public class FAFWorkTaskStatusConsumer {

    private static final Log logger = LogFactory.getLog(FAFWorkTaskStatusConsumer.class);

    private static final FAFWorkTaskStatusConsumer INSTANCE = new FAFWorkTaskStatusConsumer();

    private final Map<Long, String> cachedStatus = new ConcurrentHashMap<>(16);

    private FAFWorkTaskStatusConsumer() {
    }

    public static FAFWorkTaskStatusConsumer getInstance() {
        return INSTANCE;
    }

    /**
     * 更新任务进度说明；任务 id 为空（非后台任务）时只写日志
     *
     * @param taskId 任务 id
     * @param statusEvent 进度说明
     */
    public void updateCachedWorkTaskStatusEvent(Long taskId, String statusEvent) {
        logger.info(String.format("[FAF] work task %s: %s", taskId, statusEvent));
        if (taskId == null || statusEvent == null) {
            return;
        }
        cachedStatus.put(taskId, statusEvent);
    }

    /**
     * @param taskId 任务 id
     * @return 任务最近一次的进度说明，没有时为 null
     */
    public String getCachedWorkTaskStatusEvent(Long taskId) {
        return taskId == null ? null : cachedStatus.get(taskId);
    }

    /**
     * 任务结束后清除其进度
     */
    public void removeCachedWorkTaskStatus(Long taskId) {
        if (taskId != null) {
            cachedStatus.remove(taskId);
        }
    }
}
