// Stand-in for the Kingdee Cosmic platform's ThreadPools: runs tasks on threads of this process (daemon threads named by the pool).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private ThreadPools() {
    }

    /** Runs the task once on a thread of its own. */
    public static void executeOnce(String name, Runnable task) {
        factory(name).newThread(task).start();
    }

    public static void executeOnce(String name, Runnable task, String appId) {
        executeOnce(name, task);
    }

    /** The request context is one per process here, so the task sees the caller's. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }

    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(newExecutorService(name, Runtime.getRuntime().availableProcessors()));
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appId) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory(name));
        return new ThreadPool(executor);
    }

    public static ExecutorService newExecutorService(String name, int size) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                factory(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
