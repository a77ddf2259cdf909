/*
 * Wraps a check report record and reads its org, period, rule, model, result and creator. The rule
 * is loaded once and cached in a field, while the model is created again on each call.
 * updateRowAndSave changes one condition row, works out the overall result again as the highest
 * level across all rows, and saves the report.
 */
package kd.macc.faf.bservice.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * 数据校验报告
 */
public class DataCheckReport extends BusinessDynamic {
	private static final long serialVersionUID = -9138563125878076402L;
	private DataCheckRule rule;

	public DataCheckReport(DynamicObject dynamic) {
		super(dynamic);
	}

	public Long getOrgId() {
		return getDynamic().getLong("checkorg_id");
	}

	public Long getPeriodId() {
		return getDynamic().getLong("checkperiod_id");
	}

	/**
	 * The rule is built from checkrule_id on the first call and the same instance is returned
	 * afterwards.
	 */
	public DataCheckRule getCheckRule() {
		if (rule == null) {
			long datacheckruleId = getDynamic().getLong("checkrule_id");
			rule = BusinessDynamicFactory.createDataCheckRule(datacheckruleId);
		}
		return rule;
	}

	/**
	 * Not cached, so each call creates a new model object.
	 */
	public DataSyncModel getModel() {
		long modelId = getDynamic().getLong("model_id");
		return BusinessDynamicFactory.createDataSyncModel(modelId);
	}

	/**
	 * Rows are matched by entry id. If no row matches, nothing changes except that the overall
	 * result is worked out again.
	 */
	public void updateRowAndSave(long entryId, String resultCode, String tipTexts) {
		try {
			// The level starts at 1, so the result is never below 1. For example, rows with
			// results 1, 3 and 2 give 3. Every row's result must parse as an integer.
			int level = 1;
			DynamicObjectCollection collection = getDynamic().getDynamicObjectCollection("entryentity");
			for (DynamicObject conditionRow : collection) {
				if (conditionRow.getLong("id") == entryId) {
					conditionRow.set("conditioncheckresult", resultCode);
					conditionRow.set("tipstext", tipTexts);
				}
				int conditionLevel = Integer.parseInt(conditionRow.getString("conditioncheckresult"));
				if (conditionLevel > level) {
					level = conditionLevel;
				}
			}
			getDynamic().set("checkresult", level);
			SaveServiceHelper.save(new DynamicObject[] {getDynamic()});
		} catch (Exception ex) {
			// Any failure, including a non-numeric row result or a failed save, is rethrown as a
			// KDBizException carrying the original message.
			throw new KDBizException(String.format(ResManager.loadKDString("更新报告失败：%s。", "DataCheckReport_1", "macc-faf-business"), ex.getMessage()));
		}
	}

	@Override
	public String toString() {
		return String.format(ResManager.loadKDString("数据校验报告：“%1$s”", "DataCheckReport_0", "macc-faf-business"), getDynamic().getString("billno"));
	}

	/**
	 * Converts the stored result code to its enum value.
	 */
	public DataCheckResultEnum getCheckResult() {
		return DataCheckResultEnum.getEnum(getDynamic().getString("checkresult"));
	}

	public Long getCreatorId() {
		return getDynamic().getLong("creator");
	}
}
