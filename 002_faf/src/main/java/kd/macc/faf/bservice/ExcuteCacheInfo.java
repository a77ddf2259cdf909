/*
 * Holds the serializable progress record of a batch run: the task count, lists of success and
 * failure texts, and status messages that drive a rolling status display. refreshProgress derives
 * progress as the percentage of tasks finished, and isComplete reports completion at 100 or more.
 * The setters for progress, task count and the three messages ignore 0 or null, so merging a
 * partial update never erases a stored value. getRollMessage builds the display line from the
 * newest entry in each list.
 */
package kd.macc.faf.bservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class ExcuteCacheInfo implements Serializable {
    private static final long serialVersionUID = 210696241905076559L;
    private List<String> successList;
    private List<String> failList;
    private String requestId;
    private int progress = 0;
    private int taskCount = 0;
    private String message;
    private String tipMessage;
    private String erroMessage;

    public ExcuteCacheInfo() {
    }

    public boolean isComplete() {
        return progress >= 100;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Zero is read as "not given", so this setter can never reset progress to 0.
        if (progress == 0) {
            return;
        }
        this.progress = progress;
    }

    public String getRollMessage() {
        // Once any result exists, it shows the newest success and the newest failure joined by two
        // spaces, with either side left empty. Before that, it shows the initializing text while
        // taskCount is 0, and the task count otherwise.
        if (!getSuccessList().isEmpty() || !getFailList().isEmpty()) {
            String success = "";
            String fail = "";
            if (!getSuccessList().isEmpty()) {
                success = getSuccessList().get(getSuccessList().size() - 1);
            }

            if (!getFailList().isEmpty()) {
                fail = getFailList().get(getFailList().size() - 1);
            }

            return success + "  " + fail;
        } else {
            return taskCount == 0 ? ResManager.loadKDString("任务初始化中...", "ExcuteCacheInfo_0", "macc-faf-business", new Object[0]) : String.format(ResManager.loadKDString("任务数：%s，开始执行。", "ExcuteCacheInfo_1", "macc-faf-business", new Object[0]), taskCount);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        if (message == null) {
            return;
        }
        this.message = message;
    }

    public String getTipMessage() {
        return tipMessage;
    }

    public void setTipMessage(String tipMessage) {
        if (tipMessage == null) {
            return;
        }
        this.tipMessage = tipMessage;
    }

    public String getErroMessage() {
        return erroMessage;
    }

    public void setErroMessage(String erroMessage) {
        if (erroMessage == null) {
            return;
        }
        this.erroMessage = erroMessage;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public List<String> getSuccessList() {
        // Created on first access, so these getters never return null, even when the field is
        // unset.
        if (successList == null) {
            successList = new ArrayList();
        }

        return successList;
    }

    public void setSuccessList(List<String> successList) {
        this.successList = successList;
    }

    public List<String> getFailList() {
        if (failList == null) {
            failList = new ArrayList();
        }

        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        if (taskCount == 0) {
            return;
        }
        this.taskCount = taskCount;
    }

    public void addSuccess(String successtxt) {
        getSuccessList().add(successtxt);
    }

    public void addFail(String failtxt) {
        getFailList().add(failtxt);
    }

    public void refreshProgress() {
        // For example, 3 successes and 1 failure out of 8 tasks gives 100 * 4 / 8 = 50. When
        // taskCount is 0 and there are no entries, 0/0 is NaN and casts to 0. When taskCount is 0
        // and there are entries, the result is infinity, which casts to Integer.MAX_VALUE and
        // makes isComplete true.
        this.progress = (int)(100.0D * ((double)(getFailList().size() + getSuccessList().size()) / ((double)this.taskCount * 1.0D)));
    }
}
