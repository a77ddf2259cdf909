/*
 * Query helpers for data-check rules and reports. Each method builds a QFilter and runs it through
 * a query or load service helper, returning ids, loaded rule objects or an existence flag. The
 * methods share no state and can be called in any order. Rule queries are always limited to one
 * use org through the base-data filter, to one model, and to enabled rules.
 */
package kd.macc.faf.bservice.check;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.faf.designer.ModelBusinessServiceHelper;

public class DataCheckBusinessHelper {

	/**
	 * 使用期间维度和用到的模型
	 * @param systemId 体系
	 * @param periodDimension 期间维度来源
	 * @return 模型
	 */
	public static Set<Long> queryModelSet(Long systemId, String periodDimension) {
		// Starts from every model of the system, then keeps only enabled models that have a
		// required dimension row whose dimension source is the given period dimension.
		QFilter filter = ModelBusinessServiceHelper.getAllModelQFilter(systemId);
		filter.and("enable", "=", '1')
				.and("dimension_entry.necessity_dim", "=", "1")
				.and("dimension_entry.dimension.dimensionsource", "in", new String[] {periodDimension});

		// LinkedHashSet keeps the ids in the ascending number order of the query, and a model
		// matched by several entry rows is kept once.
		Set<Long> set = new LinkedHashSet<>();
		// try-with-resources closes the DataSet even if reading a row fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_model", "pa_analysismodel", "id,number",
				filter.toArray(), "number asc")) {
			for (Row row : dataSet) {
				set.add(row.getLong("id"));
			}
		}
		return set;
	}
	
	public static Set<Long> queryCheckRuleList(Long modelPkvalue, Long useOrgId, Set<String> runModeSet) {
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("faf_datacheckrule",
				Collections.singletonList(useOrgId), false);
		filter.and(new QFilter("model", QCP.equals, modelPkvalue));
		// A null or empty set adds no run-mode restriction, so rules of every run mode are
		// returned.
		if (runModeSet != null && !runModeSet.isEmpty()) {
			filter.and(new QFilter("runMode", QCP.in, runModeSet));
		}
		filter.and("enable", QCP.equals, "1");
		// At most 100000 keys are read, each primary key is cast to Long, and the result is an
		// unordered set.
		return QueryServiceHelper.queryPrimaryKeys("faf_datacheckrule", filter.toArray(), null, 100000)
				.stream().mapToLong(value -> (Long) value).boxed().collect(Collectors.toSet());
	}
	
	public static DynamicObject[] queryCheckRuleDynamicObjectList(Long modelPkvalue, Long useOrgId, String runMode) {
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("faf_datacheckrule",
				Collections.singletonList(useOrgId), false);
		filter.and(new QFilter("model", QCP.equals, modelPkvalue));
		// A null or empty run mode adds no run-mode restriction.
		if (StringUtils.isNotEmpty(runMode)) {
			filter.and(new QFilter("runMode", QCP.equals, runMode));
		}
		filter.and("enable", QCP.equals, "1");
		// Only the listed fields are loaded, including the condition entry rows that a check
		// needs, capped at 100000 rules.
		return BusinessDataServiceHelper.load(DataCheckConstants.ENTITY_RULE,
				"id,number,name,entryentity.checked,entryentity.promptmode,entryentity.tipstext,entryentity.checkcondition_tag",
				filter.toArray(), null, 100000);
	}
	
	/**
	 * 不允许执行的规则列表，包括停用规则，补齐数据执行模式规则
	 */
	public static boolean exsitNotExecuteRuleList(List<Object> rulePkIds) {
		// Returns true if any listed rule is disabled or runs in the replenish-data auto mode; the
		// OR is grouped inside one filter, so the id restriction applies to both cases.
		QFilter qFilter = new QFilter("id", QCP.in, rulePkIds);
		qFilter.and(new QFilter("enable", QCP.equals, "0")
				.or("runMode", QCP.equals, DataCheckRunModeEnum.AUTO_BY_REPLENISH_DATA.getCode()));
		return QueryServiceHelper.exists(DataCheckConstants.ENTITY_RULE, qFilter.toArray());
	}
	
	/**
	 * Returns true if at least one of the given reports has a pass result.
	 */
	public static boolean exsitPassReport(Object[] pkvalues) {
		QFilter qFilter = new QFilter("id", QCP.in, pkvalues);
		qFilter.and("checkresult", QCP.equals, DataCheckResultEnum.PASS.getCode());
		return QueryServiceHelper.exists(DataCheckConstants.ENTITY_REPORT, qFilter.toArray());
	}
	
	/**
	 * Returns true if at least one of the given reports was produced in the given run mode.
	 */
	public static boolean exsitRunModeReport(Object[] pkvalues, String runMode) {
		QFilter qFilter = new QFilter("id", QCP.in, pkvalues);
		qFilter.and("runmode", QCP.equals, runMode);
		return QueryServiceHelper.exists(DataCheckConstants.ENTITY_REPORT, qFilter.toArray());
	}
}
