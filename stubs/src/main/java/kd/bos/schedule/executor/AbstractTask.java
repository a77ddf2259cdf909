// Stand-in for the Kingdee Cosmic platform's AbstractTask: a schedule task run in this process; keeps the progress and data it reports.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private final List<Object[]> progress = new ArrayList<>();
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        progress.add(new Object[] {percent, desc, data});
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    /** What the task reported: [percent, text, data] in order. */
    public List<Object[]> getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
