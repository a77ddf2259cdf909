// Stand-in for the Kingdee Cosmic platform's JobFormInfo: a schedule job dispatched from a form, with the progress
// form's caption and whom to call back when the job ends.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    private final JobInfo jobInfo;
    private String caption;
    private CloseCallBack closeCallBack;
    private boolean canBackground = true;
    private boolean canStop = true;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isCanBackground() {
        return canBackground;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }
}
