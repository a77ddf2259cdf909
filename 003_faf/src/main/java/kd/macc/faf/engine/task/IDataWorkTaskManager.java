package kd.macc.faf.engine.task;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据处理工作任务管理：把可拆分的子任务（如维度成员校验、成员查询）分派到工作线程执行
 */
public class IDataWorkTaskManager {

    private static final IDataWorkTaskManager INSTANCE = new IDataWorkTaskManager();

    private final ExecutorService executor;

    private IDataWorkTaskManager() {
        AtomicInteger threadNo = new AtomicInteger(0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "faf-datawork-" + threadNo.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static IDataWorkTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * 提交任务
     *
     * @param task 任务
     * @param parallel true 时在工作线程中执行；false 时在当前线程中立即执行
     * @return 任务结果；任务异常时 get() 抛出 ExecutionException
     */
    public Future<Object> submit(Callable<Object> task, boolean parallel) {
        if (parallel) {
            return executor.submit(task);
        }
        CompletableFuture<Object> future = new CompletableFuture<>();
        try {
            future.complete(task.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
