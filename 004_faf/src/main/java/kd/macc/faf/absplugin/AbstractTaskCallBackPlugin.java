/*
 * Handles the close of a background-task form. It unpacks the serialized task info from the
 * returned data and, once the task has ended, shows the message the task left in its data. It then
 * passes the task's success flag to an overridable hook. Subclasses call taskCallBack(e) from
 * their own close handling and may override the two-argument method.
 */
package kd.macc.faf.absplugin;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTaskCallBackPlugin extends AbstractFormPlugin{

	/**
	 * 后台任务回调
	 * @param e
	 */
	public void taskCallBack(ClosedCallBackEvent e) {
		Object customData = e.getReturnData();
		if(customData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) customData;
			// Nothing happens unless the return data is a map holding a non-blank "taskinfo" JSON
			// string and the decoded task reports it has ended.
			if(result.containsKey("taskinfo")) {
				String taskInfoStr = (String) result.get("taskinfo");
				if(StringUtils.isNotBlank(taskInfoStr)) {
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if(taskInfo.isTaskEnd()) {
						String data = taskInfo.getData();
						Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
						//消息提示
						IFormView view = this.getView();
						String msg = String.valueOf(dataMap.get("msg"));
						// msgType picks the notice style; any other value, including a missing
						// one, shows nothing but still reaches the success hook below.
						switch (String.valueOf(dataMap.get("msgType"))) {
							case "errorNotice":
								view.showErrorNotification(msg);
								break;
							case "showMess":
								view.showMessage(msg);
								break;
							case "successNotice":
								Integer showTime = (Integer) dataMap.get("showTime");
								view.showSuccessNotification(msg, showTime);
								break;
							default:
								break;
						}
						this.taskCallBack((boolean)dataMap.get("success"), e);
					}
				}
			}
		}
	}
	
	/**
	 * 后台任务回调,子类可以扩展
	 * @param success 任务执行结果
	 * @param e 任务回调事件
	 */
	public void taskCallBack(boolean success, ClosedCallBackEvent e) {
		// The default hook runs the refresh operation only on success and does nothing on failure.
		if(success) {
			this.getView().invokeOperation("refresh");
		}
	}

}
