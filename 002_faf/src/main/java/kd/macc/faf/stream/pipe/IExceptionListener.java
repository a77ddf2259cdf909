package kd.macc.faf.stream.pipe;

/**
 * 异步任务的异常监听：任务出错时回调
 */
public interface IExceptionListener {

	/**
	 * @param ex 任务抛出的异常
	 * @return 是否继续执行
	 */
	boolean onError(Throwable ex);
}
