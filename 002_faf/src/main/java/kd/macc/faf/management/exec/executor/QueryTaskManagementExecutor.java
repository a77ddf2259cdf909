/*
 * Serves query requests by returning the task records that TaskManagementDataHelper.loadDysByParam
 * finds for the given parameter.
 */
package kd.macc.faf.management.exec.executor;

import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.helper.TaskManagementDataHelper;

public class QueryTaskManagementExecutor extends TaskManagementExecutor<QueryTaskParam> {
    @Override
    public Object execute(QueryTaskParam queryTaskParam) {
        return TaskManagementDataHelper.loadDysByParam(queryTaskParam);
    }
}
