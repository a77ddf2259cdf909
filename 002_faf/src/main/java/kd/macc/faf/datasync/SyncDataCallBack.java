package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Every hook defaults to a no-op, so implementers override only the events they handle: schema
 * sync done, summary done, or failure.
 */
public interface SyncDataCallBack {
    default void  syncFinished(DynamicObject schema, Long org, Long period){
        // Override this method if needed
    }

    default void  sumFinished(Long org, Long period){
        // Override this method if needed
    }

    default void onFail(Long org, Long period, String errorMsg){
        // Override this method if needed
    }
}
