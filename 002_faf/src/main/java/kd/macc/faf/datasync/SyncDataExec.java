/*
 * Declares the validation and sync steps of a sync executor. Both default to a success ErrorCode,
 * so implementers override only the steps they need.
 */
package kd.macc.faf.datasync;

import kd.bos.exception.ErrorCode;

/**
 * 前置数据验证
 */

public interface SyncDataExec {

    default ErrorCode valid() {
        return new ErrorCode("success", "success");
    }

    default ErrorCode sync() {
        return new ErrorCode("success", "success");
    }

    /**
     * 注册任务
     */
    @Deprecated
    default void registerTask() {
        // Override this method if needed
    };



}
