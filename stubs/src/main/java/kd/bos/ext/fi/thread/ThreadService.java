// Stand-in for the Kingdee Cosmic platform's (FI extension) ThreadService: runs a task on a thread of this process.
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPools;

public class ThreadService {

    private ThreadService() {
    }

    /** The context is one per process here, so the task sees the given one as current. */
    public static void execute(Runnable task, TaskType type, RequestContext context) {
        ThreadPools.executeOnce(type.name(), task);
    }
}
