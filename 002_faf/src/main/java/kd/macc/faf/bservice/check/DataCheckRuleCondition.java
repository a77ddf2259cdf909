/*
 * Wraps one condition row of a rule and checks it against a report's org and period. refresh
 * queries the model's data entity with three filters: the condition's stored filter, a filter
 * requiring some measure to be non-zero, and the org and period filter. The condition passes when
 * no row matches. If rows match and the model has a _markpass field, the org and period rows are
 * scanned with DataDetailFilterFunction for this condition's id, and the condition passes when
 * none qualify. The result, tip text and log are only meaningful after refresh.
 */
package kd.macc.faf.bservice.check;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.dataquery.func.DataDetailFilterFunction;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

public class DataCheckRuleCondition extends BusinessDynamic {
	private static final long serialVersionUID = -9138563125878076402L;
	private final DataCheckRule checkRule;
	/**
	 * Stays false until refresh sets it, so a condition that was never refreshed reports its
	 * prompt mode.
	 */
	private boolean checkpass = false;
	private String checklog = "";

	public DataCheckRuleCondition(DataCheckRule checkRule,
			DynamicObject dynamic) {
		super(dynamic);
		this.checkRule = checkRule;
	}

	public void refresh(DataCheckReport report) {
		try {
			DataSyncModel syncModel = checkRule.getModel();
			QFilter orgPeriodQFilter = buildOrgAndPeriodQFilter(report.getOrgId(), report.getPeriodId());
			List<QFilter> mergeQFilters = getMergeQFilters();
			mergeQFilters.add(orgPeriodQFilter);
			// A matching row means the condition fails.
			checkpass = !QueryServiceHelper.exists(getEntitynumber(), mergeQFilters.toArray(new QFilter[0]));
			if (!checkpass) {
				// 包含指定过滤字段时，校验审批标记为通过的数据
				boolean existField = syncModel.getModeldesigner().existField("_markpass");
				if (existField) {
					// This second query filters only by org and period; the filter function
					// decides row by row using _markpass_tag and this condition's id.
					try (DataSet dataSet = QueryServiceHelper.queryDataSet("DataCheckRuleCondition", getEntitynumber(),
							"id, _markpass_tag", orgPeriodQFilter.toArray(), null)) {
						DataDetailFilterFunction function = new DataDetailFilterFunction(dataSet.getRowMeta(), getDynamic().getLong("id"));
						boolean hasRow = false;
						for (Row row : dataSet) {
							if (function.test(row)) {
								hasRow = true;
								break;
							}
						}
						if (!hasRow) {
							checkpass = true;
						}
					}
				}
			}
			LocalDateTime now = LocalDateTime.now();
			String timetext = now.toLocalDate().toString() + " " + now.toLocalTime().toString();
			// The log line uses the row's seq value, not its position in the list.
			checklog = String.format(ResManager.loadKDString("%1$s - “第%2$s行校验条件”完成校验；", "DataCheckRuleCondition_0", "macc-faf-business"), timetext, getDynamic().get("seq"));
		} catch (Exception ex) {
			// On any error the condition is marked failed and the error is rethrown with its own
			// error code and log text, so the caller's whole run fails.
			checklog = String.format(ResManager.loadKDString("第%1$s行校验条件，执行失败：%2$s",
					"DataCheckRuleCondition_1", "macc-faf-business"),
					getDynamic().get("seq"), ex.getMessage());
			checkpass = false;
			throw new KDBizException(ex, new ErrorCode("DATA-CHECK-RULE-REFRESH-1", checklog));
		}
	}

	public List<QFilter> getMergeQFilters() {
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(getConditionQFilter());
		qFilters.addAll(buildExcludeQFilters());
		return qFilters;
	}

	/**
	 * The org and period field names come from the model, and the values are compared as ids.
	 */
	public QFilter buildOrgAndPeriodQFilter(Long orgId, Long periodId) {
		DataSyncModel syncModel = checkRule.getModel();
		return new QFilter(syncModel.getOrgNumber(), "=", orgId)
				.and(syncModel.getPeriodNumber(), "=", periodId);
	}

	private List<QFilter> buildExcludeQFilters() {
		return Collections.singletonList(checkRule.getModel()
				.buildAllMeasureNotEqualsZeroQFilter());
	}

	public boolean isChecked() {
		return getDynamic().getBoolean("checked");
	}

	public String getCheckconditionDesc() {
		return getDynamic().getString("checkconditiondesc");
	}

	public String getCheckconditionJson() {
		return getDynamic().getString("checkcondition_tag");
	}

	/**
	 * Packs prompt mode, tip text and the condition filter JSON into one JSON string for the
	 * report row.
	 */
	public String getCheckconditionTagText() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("promptmode", getDynamic().getString("promptmode"));
		map.put("tipstext", getDynamic().getString("tipstext"));
		map.put("checkcondition_tag", getCheckconditionJson());
		return SerializationUtils.toJsonString(map);
	}

	public Long getCheckconditionId() {
		return (Long) getDynamic().getPkValue();
	}

	/**
	 * Returns the pass code or the row's prompt mode. The runnable parses this value as an integer
	 * level, so prompt modes must be numeric codes.
	 */
	public String getConditioncheckresult() {
		if (checkpass) {
			return DataCheckResultEnum.PASS.getCode();
		}
		return getDynamic().getString("promptmode");
	}

	/**
	 * A passed condition shows no tip text.
	 */
	public String getTipstext() {
		if (checkpass) {
			return "";
		}
		return getDynamic().getString("tipstext");
	}

	public String getChecklog() {
		return checklog;
	}

	public String getEntitynumber() {
		DataSyncModel model = checkRule.getModel();
		return model.getEntitynumber();
	}

	/**
	 * Turns the stored filter JSON into a FilterCondition and builds a QFilter against the
	 * metadata of the model's data entity.
	 */
	public QFilter getConditionQFilter() {
		FilterCondition filterCondition = (FilterCondition) SerializationUtils
				.fromJsonString(getCheckconditionJson(), FilterCondition.class);
		MainEntityType mainEntityType = EntityMetadataCache
				.getDataEntityType(getEntitynumber());
		FilterBuilder filterBuilder = new FilterBuilder(mainEntityType,
				filterCondition);
		filterBuilder.buildFilter(false);
		return filterBuilder.getQFilter();
	}
}
