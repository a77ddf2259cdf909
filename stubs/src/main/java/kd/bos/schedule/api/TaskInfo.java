// Stand-in for the Kingdee Cosmic platform's TaskInfo: the state of a dispatched schedule task (end flag, status,
// progress and the data it fed back as JSON).
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private String jobId;
    private boolean taskEnd;
    private String status;
    private int progress;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** What the task fed back (JSON). */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
