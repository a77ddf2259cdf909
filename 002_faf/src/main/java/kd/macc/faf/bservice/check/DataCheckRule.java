/*
 * Wraps a check rule record. The model is created once from model_id when the rule is built.
 * Condition wrappers are made from the rule's entry rows. createReportDynamicObject builds unsaved
 * report records for an org and period, and caches the loaded org and period data in maps so that
 * later reports from the same rule instance do not load them again.
 */
package kd.macc.faf.bservice.check;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

public class DataCheckRule extends BusinessDynamic {
	private static final long serialVersionUID = -9138563125878076402L;
	private final DataSyncModel model;
	private final Map<Long, DynamicObject> orgMap = new HashMap<Long, DynamicObject>();
	private final Map<Long, DynamicObject> periodMap = new HashMap<Long, DynamicObject>();

	public DataCheckRule(DynamicObject dynamic) {
		super(dynamic);
		this.model = BusinessDynamicFactory
				.createDataSyncModel(dynamic.getLong("model_id"));
	}

	/**
	 * Creates new condition wrappers on each call, in entry-row order.
	 */
	public List<DataCheckRuleCondition> getRuleConditionList() {
		DynamicObjectCollection entryentity = this.getDynamic()
				.getDynamicObjectCollection("entryentity");
		return entryentity.stream()
				.map(dynamicObject -> new DataCheckRuleCondition(this, dynamicObject))
				.collect(Collectors.toList());
	}
	
	/**
	 * Maps each condition by its primary key; Collectors.toMap throws IllegalStateException if two
	 * rows share a key.
	 */
	public Map<Long, DataCheckRuleCondition> getRuleConditionMap() {
		DynamicObjectCollection entryentity = this.getDynamic()
				.getDynamicObjectCollection("entryentity");
		return entryentity.stream()
				.map(dynamicObject -> new DataCheckRuleCondition(this, dynamicObject))
				.collect(Collectors.toMap(DataCheckRuleCondition::getCheckconditionId, d -> d));
	}

	/**
	 * The new report gets a generated global id and a bill number, is linked to the rule, model
	 * and system, starts with result "0", and is not saved here.
	 */
	public DynamicObject createReportDynamicObject(String batchNo, Long org, Long period) {
		DynamicObject dynamicObject = BusinessDataServiceHelper
				.newDynamicObject(DataCheckConstants.ENTITY_REPORT);
		dynamicObject.set("batchno", batchNo);
		dynamicObject.set("id", DB.genGlobalLongId());
		
		dynamicObject.set("billNo", createReportBillNo());
		dynamicObject.set("system", model.getDynamic().get("analysis_system"));
		dynamicObject.set("model", model.getDynamic());
		dynamicObject.set("runmode", getRunmode());
		dynamicObject.set("checkrule", getDynamic());

		// The cache belongs to this rule instance, so reports for the same org reuse one loaded
		// object.
		if (!orgMap.containsKey(org)) {
			orgMap.put(org, BusinessDataServiceHelper.loadSingleFromCache(org, "bos_org", "id,number,name"));
		}
		dynamicObject.set("checkorg", orgMap.get(org));
		
		if (!periodMap.containsKey(period)) {
			periodMap.put(period, BusinessDataServiceHelper.loadSingleFromCache(period, "bd_period", "id,number,name"));
		}
		dynamicObject.set("checkperiod", periodMap.get(period));
		
		dynamicObject.set("checkresult", "0");
		return dynamicObject;
	}

	private String getRunmode() {
		return this.getDynamic().getString("runMode");
	}

	/**
	 * Uses the code rule of the report entity when one is found; otherwise the number is
	 * "CheckReport-" followed by a generated string id.
	 */
	private String createReportBillNo() {
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(DataCheckConstants.ENTITY_REPORT);
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(
				dynamicObject.getDataEntityType().getName(), dynamicObject,
				null);
		if (codeRule == null) {
			return String.format("CheckReport-"
					+ DB.genStringId(DataCheckConstants.ENTITY_REPORT));
		}
		return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
	}

	public DataSyncModel getModel() {
		return model;
	}
	
	/**
	 * Builds the whole condition map again on each call.
	 */
	public DataCheckRuleCondition getDataCheckRuleCondition(Long checkconditionId) {
		return getRuleConditionMap().get(checkconditionId);
	}
}
