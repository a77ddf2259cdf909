// Stand-in for the Kingdee Cosmic platform's AbstractTask: a schedule task run in this process; its progress goes to the
// log and the data it feeds back is kept for the dispatcher.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {

    private static final Log LOG = LogFactory.getLog(AbstractTask.class);

    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        LOG.info("{} {} {}", getClass().getSimpleName(), percent + "%", desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
