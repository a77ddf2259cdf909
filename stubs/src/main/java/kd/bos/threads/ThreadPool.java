// Stand-in for the Kingdee Cosmic platform's ThreadPool: a named pool of threads of this process.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
