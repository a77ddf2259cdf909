package kd.macc.faf.bservice.check;

/**
 * 数据校验报告执行回调：报告更新完成或失败时通知调用方
 */
public interface ICheckReportCallBack {

	default void onFinish(DataCheckReport checkReport) {
	}

	default void onFail(DataCheckReport checkReport, String message) {
	}
}
