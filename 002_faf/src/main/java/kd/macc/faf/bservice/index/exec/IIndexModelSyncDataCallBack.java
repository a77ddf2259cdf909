package kd.macc.faf.bservice.index.exec;

import kd.macc.faf.designer.model.IndexModelBusinessDynamic;

/**
 * 指标模型取数回调：取数完成或失败时通知调用方
 */
public interface IIndexModelSyncDataCallBack {

    default void onFinish(IndexModelBusinessDynamic indexModel) {
    }

    default void onFail(IndexModelBusinessDynamic indexModel, String message) {
    }
}
