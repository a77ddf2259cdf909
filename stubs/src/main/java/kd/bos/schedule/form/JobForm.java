// Stand-in for the Kingdee Cosmic platform's JobForm: dispatches a schedule job from a form. The schedule server is
// this process: the job's progress form is shown, the task runs here, and when it ends the progress form closes,
// returning {"taskinfo": the TaskInfo as JSON} to the callback (the task's fed-back custom data is the TaskInfo's data).
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    private static final String PROGRESS_FORM = "bos_jobform";

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId(PROGRESS_FORM);
        progress.setCaption(jobFormInfo.getCaption());
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(progress);

        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(job.getId());
        taskInfo.setJobId(job.getId());
        AbstractTask task = TypesContainer.createInstance(job.getTaskClassname());
        try {
            task.execute(RequestContext.get(), job.getParams());
            taskInfo.setStatus("COMPLETED");
        } catch (RuntimeException e) {
            taskInfo.setStatus("FAILED");
        }
        taskInfo.setProgress(100);
        taskInfo.setTaskEnd(true);
        taskInfo.setData(task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData()));
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(taskInfo));
        ((FormView) view).closeChild(PROGRESS_FORM, returnData);
    }
}
