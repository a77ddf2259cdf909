// Stand-in for FI-PA's PATaskArrangeService (cloud "fi", app "pa"): takes the task-arrangement notices of a fetch and
// keeps them, in order, as [method, arguments...]. Served to every run by the start (example.ServiceRun), as the platform serves the app.
package kd.fi.pa;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PATaskArrangeService {

    private final List<Object[]> notices = new CopyOnWriteArrayList<>();

    public void taskSuccess(Long nodeLogId, Long requestId, String batchNo) {
        notices.add(new Object[] {"taskSuccess", nodeLogId, requestId, batchNo});
    }

    public void taskFail(Long nodeLogId, Long requestId, String errMessage, boolean endSubTask) {
        notices.add(new Object[] {"taskFail", nodeLogId, requestId, errMessage, endSubTask});
    }

    public void subTaskNotify(Long nodeLogId, Long requestId) {
        notices.add(new Object[] {"subTaskNotify", nodeLogId, requestId});
    }

    public void taskPending(Long nodeLogId, String errMessage) {
        notices.add(new Object[] {"taskPending", nodeLogId, errMessage});
    }

    public List<Object[]> getNotices() {
        return notices;
    }
}
