/*
 * Runs a report's rule and stores the outcome on the report. update clears the condition rows and
 * adds one row for each enabled condition, refreshed against the report's org and period. It keeps
 * the highest result level, adds an execution-log row at the top, saves the report, then calls the
 * callback's onFinish. On any exception it marks the report FAIL, logs the error, saves and calls
 * onFail. The start time is taken in the constructor, so the recorded duration runs from
 * construction to the end of the run.
 */
package kd.macc.faf.bservice.check;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

public class DataCheckReportRunnable implements Runnable {
	private static final Log logger = LogFactory.getLog(DataCheckReportRunnable.class);
	private final DataSyncModel model;
	private final DataCheckReport report;
	private final Date startTime;

	/**
	 * Optional. If none is set, getCallBack falls back to an anonymous implementation that
	 * overrides nothing.
	 */
	private ICheckReportCallBack callBack;
	
	/**
	 * Log of the current run, created again at the start of each update.
	 */
	private StringBuilder logText;

	public DataCheckReportRunnable(DataSyncModel model, DataCheckReport checkReport) {
		this.model = model;
		this.report = checkReport;
		this.startTime = new Date();
	}

	/**
	 * Takes the model from the report, which creates a new model object.
	 */
	public DataCheckReportRunnable(DataCheckReport checkReport) {
		this.model = checkReport.getModel();
		this.report = checkReport;
		this.startTime = new Date();
	}

	@Override
	public void run() {
		update();
	}

	public void update() {
		DynamicObject dynamicObject = report.getDynamic();
		DataCheckRule rule = report.getCheckRule();
		
		DynamicObject execInfoRow = null;
		try {
			logText = new StringBuilder();
			DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
			int level = 1;
			// Clears the old rows so the report shows only the conditions of this run.
			collection.clear();
			List<DataCheckRuleCondition> conditionList = rule.getRuleConditionList();
			// A disabled condition gets no row, only a log line with its 1-based position i + 1.
			for (int i = 0; i < conditionList.size(); i++) {
				DataCheckRuleCondition ruleCondition = conditionList.get(i);
				if (ruleCondition.isChecked()) {
					// If refresh throws, the loop stops and control goes to the catch block, which
					// marks the whole report as failed.
					ruleCondition.refresh(report);
					DynamicObject addNew = collection.addNew();
					addNew.set("checkcondition", ruleCondition.getCheckconditionDesc());
					addNew.set("checkcondition_tag", ruleCondition.getCheckconditionTagText());
					addNew.set("checkconditionid", ruleCondition.getCheckconditionId());
					String conditioncheckresult = ruleCondition.getConditioncheckresult();
					int conditionLevel = Integer.parseInt(conditioncheckresult);
					// Keeps the highest level so far, for example 1 then 3 gives 3.
					level = conditionLevel > level ? conditionLevel : level;
					addNew.set("conditioncheckresult", conditioncheckresult);
					addNew.set("tipstext", ruleCondition.getTipstext());
					String checklog = ruleCondition.getChecklog();
					if (StringUtils.isNotEmpty(checklog)) {
						logText.append(checklog).append("\n");
					}
				} else {
					LocalDateTime now = LocalDateTime.now();
					String timetext = now.toLocalDate().toString() + " " + now.toLocalTime().toString();
					logText.append(String.format(ResManager.loadKDString("%1$s - “第%2$s行校验条件”未启用；", "DataCheckReportRunnable_0", "macc-faf-business"), timetext, i + 1)).append("\n");
				}
			}
			
			dynamicObject.set("checkresult", level);
			// The execution row is created after the loop so that its end time marks when checking
			// finished.
			execInfoRow = createExecInfoRow(dynamicObject);
			execInfoRow.set("execstatus", "1");
			
			fillLogText(execInfoRow);
			
			SaveServiceHelper.save(new DynamicObject[]{report.getDynamic()});
			
			onFinish();
		} catch (Exception ex) {
			// For a platform exception only the message is logged; for any other exception each
			// stack frame is logged on its own line.
			if (ex instanceof KDException) {
				logText.append(ex.getMessage()).append("\n");
			} else {
				for (StackTraceElement element : ex.getStackTrace()) {
					logText.append(element).append("\n");
				}
			}
			dynamicObject.set("checkresult", DataCheckResultEnum.FAIL.getCode());
			// The failure may happen before the execution row exists, so it is created here if
			// needed.
			if (execInfoRow == null) {
				execInfoRow = createExecInfoRow(dynamicObject);
			}
			execInfoRow.set("execstatus", "2");
			
			fillLogText(execInfoRow);
			
			SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			
			onFail(ex);
		}
	}

	/**
	 * Adds a new log row at index 0, numbers the seq values 1 to n again, and keeps at most 20
	 * rows. For example, 20 rows plus the new one make 21, and the last, oldest row is removed.
	 */
	private DynamicObject createExecInfoRow(DynamicObject dynamicObject) {
		DynamicObjectCollection execentryentity = dynamicObject.getDynamicObjectCollection("execentryentity");
		DynamicObjectType exectype = execentryentity.getDynamicObjectType();
		DynamicObject execInfoRow = (DynamicObject) exectype.createInstance();
		execInfoRow.set("execstarttime", this.startTime);
		Date endTime = new Date();
		execInfoRow.set("execendtime", endTime);
		execInfoRow.set("durationtext", FAFUtils.calcDurationText(this.startTime, endTime));
		execentryentity.add(0, execInfoRow);
		for (int i = 0; i < execentryentity.size(); ++i) {
			execentryentity.get(i).set("seq", i + 1);
		}
		if (execentryentity.size() > 20) {
			execentryentity.remove(execentryentity.size() - 1);
		}
		return execInfoRow;
	}
	
	private void fillLogText(DynamicObject execInfoRow) {
		String logtext = logText.toString();
		if (!logtext.isEmpty()) {
			// The short field ends at min(200, length - 1), so a 50-character log keeps its first
			// 49 characters, which drops the final newline. The full text goes to loginfo_tag.
			execInfoRow.set("loginfo", logtext.substring(0, Math.min(200, logtext.length() - 1)));
			execInfoRow.set("loginfo_tag", logtext);
		}
	}

	private void onFinish() {
		getCallBack().onFinish(report);
	}

	private void onFail(Exception ex) {
		getCallBack().onFail(report, ex.getMessage());
	}

	public ICheckReportCallBack getCallBack() {
		if (callBack == null) {
			callBack = new ICheckReportCallBack() {
			};
		}
		return callBack;
	}

	public void setCallBack(ICheckReportCallBack callBack) {
		this.callBack = callBack;
	}
}
