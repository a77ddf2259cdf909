/*
 * Base type for task operations: each subclass handles one parameter type and returns an
 * operation-specific result.
 */
package kd.macc.faf.management.exec.executor;

public abstract class TaskManagementExecutor<P> {

    public abstract Object execute(P param);

}
