/*
 * Reads analysis system settings, counts the records that hang off one system, and gives a system
 * its default dimensions and measures. presetDefaultDimAndMeasureUnderCurrentAnaSystem first looks
 * up which default numbers already exist under the system. It builds only the missing ones through
 * the private factory methods and saves them. Dimensions are saved before any measure is built,
 * and current_period is saved before the other measures. The quarter-to-date and year-to-date
 * factories look up the saved period dimension and current_period measure by number and system
 * while they build. A second run finds every default number and adds nothing.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.designer.FAFEntityMetadata;

public class FAFAnasystemSettingHelper {

	/**
	 * 默认字段
	 */
	public static final String[] defaultFields = {"name", "number"};


	/**
	 * 根据Id获取核算体系实体对象
	 */
	public static DynamicObject getAnasystemSettingById(Object id) {

		// 实体对象
		final MainEntityType settingType = EntityMetadataCache.getDataEntityType("pa_anasystemsetting");
		// The entity type is passed so the cache load knows which entity the id belongs to; the
		// result comes from cache where possible.
		DynamicObject anasystemsetting = BusinessDataServiceHelper.loadSingleFromCache(id, settingType);

		return anasystemsetting;
	}

	/**
	 * 查找分录统计数
	 */
	public static Map<String, Integer> getAnaSystemEachPropertyCount(Long systemId) {

		// Keys are entity numbers, and each value counts rows of that entity linked to systemId.
		// The link field differs per entity: system, analysis_system, anasystem or model.
		Map<String, Integer> propertyMap = new HashMap<>();

		// 维度
		int dimensionCount = ORM.create().count("faf_count_1", "pa_dimension", new QFilter("system", QCP.equals, systemId).toArray());
		propertyMap.put("pa_dimension", dimensionCount);

		// 度量
		int measureCount = ORM.create().count("faf_count_2", "pa_measure", new QFilter("system", QCP.equals, systemId).toArray());
		propertyMap.put("pa_measure", measureCount);

		// 分析模型
		int modelCount = ORM.create().count("faf_count_3", "pa_analysismodel", new QFilter("analysis_system", QCP.equals, systemId).toArray());
		propertyMap.put("pa_analysismodel", modelCount);

		// 映射关系
		int mappingCount = ORM.create().count("faf_count_4", "pa_mappingrelationship", new QFilter("anasystem", QCP.equals, systemId).toArray());
		propertyMap.put("pa_mappingrelationship", mappingCount);
		
		//数据同步方案
		int schemaCount = ORM.create().count("faf_count_5", "pa_syncdataschema", new QFilter("model", QCP.equals, systemId).toArray());
		propertyMap.put("pa_syncdataschema", schemaCount);

		return propertyMap;
	}

	/**
	 * Adds only the defaults whose numbers are missing under anaSystemId. Existing rows are never
	 * changed, so the method can be called again without creating duplicates.
	 */
	public static void presetDefaultDimAndMeasureUnderCurrentAnaSystem(Long anaSystemId) {
		QFilter dimNumberFilter = new QFilter("number", QCP.in, new ArrayList<>(Arrays.asList("org", "period", "account")));
		QFilter anaSystemFilter = new QFilter("system", QCP.equals, anaSystemId);
		// Both filters go into one array, so only rows matching both a default number and this
		// system are returned. Any other dimension numbers under the system do not affect what
		// gets created.
		List<String> existDefaultDimNumber =
				BusinessDataServiceHelper.loadFromCache("pa_dimension", "number", new QFilter[]{dimNumberFilter, anaSystemFilter}).values().stream()
						.map(dy -> dy.getString("number")).collect(Collectors.toList());
		List<DynamicObject> saveDimensionList = new ArrayList<>();
		if (!existDefaultDimNumber.contains("org")) {
			saveDimensionList.add(createDimOfOrg(anaSystemId));
		}
		if (!existDefaultDimNumber.contains("period")) {
			saveDimensionList.add(createDimOfPeriod(anaSystemId));
		}
		if (!existDefaultDimNumber.contains("account")) {
			saveDimensionList.add(createDimOfAccount(anaSystemId));
		}
		// Dimensions are saved first because createMeasureOfQTD and createMeasureOfYTD look up the
		// period dimension of this system with loadSingle. If it were still unsaved, that lookup
		// would find no row.
		if (saveDimensionList.size() != 0) {
			SaveServiceHelper.save(saveDimensionList.toArray(new DynamicObject[0]));
		}
		QFilter measureNumberFilter = new QFilter("number", QCP.in,
				new ArrayList<>(Arrays.asList("current_period", "ending_balance", "beginning_balance", "quarter_to_date", "year_to_date")));
		List<String> existDefaultMeasureNumber =
				BusinessDataServiceHelper.loadFromCache("pa_measure", "number", new QFilter[]{measureNumberFilter, anaSystemFilter}).values().stream()
						.map(dy -> dy.getString("number")).collect(Collectors.toList());
		List<DynamicObject> saveMeasureList = new ArrayList<>();
		// 本期度量需先保存，本季累计和本年累计要引用它
		if (!existDefaultMeasureNumber.contains("current_period")) {
			// createMeasureOfQTD and createMeasureOfYTD resolve the current_period id while they
			// run, not when the batch below is saved. Saving current_period as part of that batch
			// would therefore be too late.
			SaveServiceHelper.save(new DynamicObject[]{createCommonMeasure(ResManager.loadKDString("本期", "FAFAnasystemSettingHelper_0", "macc-faf-common"), "current_period", anaSystemId)});
		}
		if (!existDefaultMeasureNumber.contains("beginning_balance")) {
			saveMeasureList.add(createCommonMeasure(ResManager.loadKDString("期初", "FAFAnasystemSettingHelper_1", "macc-faf-common"), "beginning_balance", anaSystemId));
		}
		if (!existDefaultMeasureNumber.contains("ending_balance")) {
			saveMeasureList.add(createCommonMeasure(ResManager.loadKDString("期末", "FAFAnasystemSettingHelper_2", "macc-faf-common"), "ending_balance", anaSystemId));
		}
		if (!existDefaultMeasureNumber.contains("quarter_to_date")) {
			saveMeasureList.add(createMeasureOfQTD(anaSystemId));
		}
		if (!existDefaultMeasureNumber.contains("year_to_date")) {
			saveMeasureList.add(createMeasureOfYTD(anaSystemId));
		}
		// When every default measure already exists, no save call is made.
		if (saveMeasureList.size() != 0) {
			SaveServiceHelper.save(saveMeasureList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 创建本年累计
	 */
	private static DynamicObject createMeasureOfYTD(Long anaSystemId) {
		// Builds the same record as createMeasureOfQTD except for the number, the name and
		// dimensionattr/dimensionattrnb. Here only the year attribute of the period dimension is
		// used. The measure field points at current_period and the dimension field at the period
		// dimension, both of this system.
		DynamicObject measureOfYTD = BusinessDataServiceHelper.newDynamicObject("pa_measure");
		measureOfYTD.set("number", "year_to_date");
		measureOfYTD.set("name", ResManager.loadKDString("本年累计", "FAFAnasystemSettingHelper_3", "macc-faf-common"));
		measureOfYTD.set("status", "C");
		measureOfYTD.set("creator", RequestContext.get().getCurrUserId());
		measureOfYTD.set("enable", "1");
		measureOfYTD.set("createtime", new Date());
		measureOfYTD.set("system", anaSystemId);
		measureOfYTD.set("isdefault", "1");
		measureOfYTD.set("measuretype", "2");
		measureOfYTD.set("aggregationtype", "1");
		measureOfYTD.set("situationtype", "0");
		measureOfYTD.set("systemsource", "0");
		measureOfYTD.set("precision", 2);
		QFilter calcMeasureNumberFilter = new QFilter("number", QCP.equals, "current_period");
		QFilter anaSystemFilter = new QFilter("system", QCP.equals, anaSystemId);
		// Requires a current_period measure under this system to exist already. The caller makes
		// sure of this by saving it before this method runs.
		Long currentPeriodFid = BusinessDataServiceHelper.loadSingle("pa_measure", "id", new QFilter[]{calcMeasureNumberFilter, anaSystemFilter}).getLong("id");
		measureOfYTD.set("measure", currentPeriodFid);
		QFilter aggNumberFilter = new QFilter("number", QCP.equals, "period");
		Long periodFid = BusinessDataServiceHelper.loadSingle("pa_dimension", "id", new QFilter[]{aggNumberFilter, anaSystemFilter}).getLong("id");
		measureOfYTD.set("dimension", periodFid);
		measureOfYTD.set("dimensionattr", ResManager.loadKDString("会计年度", "FAFAnasystemSettingHelper_4", "macc-faf-common"));
		// dimensionattrnb holds a comma-separated list of attribute numbers on the period
		// dimension; dimensionattr holds their display names in the same order.
		measureOfYTD.set("dimensionattrnb", "periodyear");
		return measureOfYTD;
	}

	/**
	 * 创建本季累计
	 */
	private static DynamicObject createMeasureOfQTD(Long anaSystemId) {
		DynamicObject measureOfQTD = BusinessDataServiceHelper.newDynamicObject("pa_measure");
		measureOfQTD.set("number", "quarter_to_date");
		measureOfQTD.set("name", ResManager.loadKDString("本季累计", "FAFAnasystemSettingHelper_5", "macc-faf-common"));
		measureOfQTD.set("status", "C");
		measureOfQTD.set("creator", RequestContext.get().getCurrUserId());
		measureOfQTD.set("enable", "1");
		measureOfQTD.set("createtime", new Date());
		measureOfQTD.set("system", anaSystemId);
		measureOfQTD.set("isdefault", "1");
		measureOfQTD.set("measuretype", "2");
		measureOfQTD.set("aggregationtype", "1");
		measureOfQTD.set("situationtype", "0");
		measureOfQTD.set("systemsource", "0");
		measureOfQTD.set("precision", 2);
		QFilter calcMeasureNumberFilter = new QFilter("number", QCP.equals, "current_period");
		QFilter anaSystemFilter = new QFilter("system", QCP.equals, anaSystemId);
		// Same lookup as in createMeasureOfYTD: current_period must already be saved under
		// anaSystemId.
		Long currentPeriodFid = BusinessDataServiceHelper.loadSingle("pa_measure", "id", new QFilter[]{calcMeasureNumberFilter, anaSystemFilter}).getLong("id");
		measureOfQTD.set("measure", currentPeriodFid);
		QFilter aggNumberFilter = new QFilter("number", QCP.equals, "period");
		Long periodFid = BusinessDataServiceHelper.loadSingle("pa_dimension", "id", new QFilter[]{aggNumberFilter, anaSystemFilter}).getLong("id");
		measureOfQTD.set("dimension", periodFid);
		measureOfQTD.set("dimensionattr", ResManager.loadKDString("会计年度,会计季度", "FAFAnasystemSettingHelper_6", "macc-faf-common"));
		// Two attribute numbers, year then quarter, against the single year attribute used by
		// createMeasureOfYTD.
		measureOfQTD.set("dimensionattrnb", "periodyear,periodquarter");
		return measureOfQTD;
	}

	/**
	 * 创建通用度量
	 */
	private static DynamicObject createCommonMeasure(String name, String number, Long anaSystemId) {
		// Plain measures get measuretype "1" and leave aggregationtype, measure and dimension
		// unset. The derived quarter and year measures set those fields and use measuretype "2".
		DynamicObject commonMeasure = BusinessDataServiceHelper.newDynamicObject("pa_measure");
		commonMeasure.set("number", number);
		commonMeasure.set("name", name);
		commonMeasure.set("status", "C");
		commonMeasure.set("creator", RequestContext.get().getCurrUserId());
		commonMeasure.set("enable", "1");
		commonMeasure.set("createtime", new Date());
		commonMeasure.set("system", anaSystemId);
		commonMeasure.set("isdefault", "1");
		commonMeasure.set("measuretype", "1");
		commonMeasure.set("situationtype", "0");
		commonMeasure.set("systemsource", "0");
		commonMeasure.set("precision", 2);
		return commonMeasure;
	}

	/**
	 * 创建科目维度
	 */
	private static DynamicObject createDimOfAccount(Long anaSystemId) {
		// 构造科目维度
		DynamicObject accountDimension = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
		accountDimension.set("number", "account");
		accountDimension.set("name", ResManager.loadKDString("会计科目", "FAFAnasystemSettingHelper_7", "macc-faf-common"));
		accountDimension.set("status", "C");
		accountDimension.set("creator", RequestContext.get().getCurrUserId());
		accountDimension.set("enable", "1");
		accountDimension.set("createtime", new Date());
		accountDimension.set("system", anaSystemId);
		accountDimension.set("isdefault", "1");
		accountDimension.set("dimensiontype", "1");
		// dimensionsource stores the id of the bos_entityobject record whose number is
		// bd_accountview, so the dimension draws its values from that entity.
		String accountEntityFid = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id", new QFilter("number", QCP.equals, "bd_accountview").toArray())
				.getString("id");
		accountDimension.set("dimensionsource", accountEntityFid);
		accountDimension.set("typefield", "accounttable");
		accountDimension.set("grouptype", "bd_accounttable");
		accountDimension.set("systemsource", "0");
		// Takes at most one id from bd_accounttable with no filter. group_id becomes that id, or
		// null if the table is empty; FAFDataQueryHelper then builds no group filter for the
		// dimension.
		List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bd_accounttable", new QFilter[]{}, "id", 1);
		accountDimension.set("group_id", primaryKeys.stream().findFirst().orElseGet(() -> {
			return null;
		}));
		// Adds one entry row for each element of defaultFields, here name then number. If
		// bd_accountview has no such referenced field, the row is still added but its fields stay
		// unset.
		DynamicObjectCollection periodDimensionEntryEntity = accountDimension.getDynamicObjectCollection("dimensionentryentity");
		FAFEntityMetadata entityMetadata = new FAFEntityMetadata("bd_accountview");
		for (String defaultField : defaultFields) {
			DynamicObject dynamicObject = periodDimensionEntryEntity.addNew();
			FAFEntityMetadata.RefFieldProp refFieldProp = entityMetadata.getRefFieldProp(defaultField);
			if(refFieldProp != null) {
				dynamicObject.set("fieldname", refFieldProp.getDisplayName());
				dynamicObject.set("fieldnumber", refFieldProp.getName());
				dynamicObject.set("datatype", refFieldProp.getType());
			}
		}
		return accountDimension;
	}

	/**
	 * 创建会计期间维度
	 */
	private static DynamicObject createDimOfPeriod(Long anaSystemId) {
		// 构造期间维度
		DynamicObject periodDimension = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
		periodDimension.set("number", "period");
		periodDimension.set("name", ResManager.loadKDString("会计期间", "FAFAnasystemSettingHelper_8", "macc-faf-common"));
		periodDimension.set("status", "C");
		periodDimension.set("creator", RequestContext.get().getCurrUserId());
		periodDimension.set("enable", "1");
		periodDimension.set("createtime", new Date());
		periodDimension.set("system", anaSystemId);
		periodDimension.set("isdefault", "1");
		periodDimension.set("dimensiontype", "1");
		// Same pattern as the account dimension, with bd_period as the source entity and
		// periodtype/bd_period_type as the grouping.
		String periodEntityFid = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id", new QFilter("number", QCP.equals, "bd_period").toArray())
				.getString("id");
		periodDimension.set("dimensionsource", periodEntityFid);
		periodDimension.set("typefield", "periodtype");
		periodDimension.set("grouptype", "bd_period_type");
		periodDimension.set("systemsource", "0");
		// group_id is the first bd_period_type id found, or null when there is none.
		List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bd_period_type", new QFilter[]{}, "id", 1);
		periodDimension.set("group_id", primaryKeys.stream().findFirst().orElseGet(() -> {
			return null;
		}));
		DynamicObjectCollection periodDimensionEntryEntity = periodDimension.getDynamicObjectCollection("dimensionentryentity");
		FAFEntityMetadata entityMetadata = new FAFEntityMetadata("bd_period");
		for (String defaultField : defaultFields) {
			DynamicObject dynamicObject = periodDimensionEntryEntity.addNew();
			FAFEntityMetadata.RefFieldProp refFieldProp = entityMetadata.getRefFieldProp(defaultField);
			if(refFieldProp != null) {
				dynamicObject.set("fieldname", refFieldProp.getDisplayName());
				dynamicObject.set("fieldnumber", refFieldProp.getName());
				dynamicObject.set("datatype", refFieldProp.getType());
			}
		}
		return periodDimension;
	}

	/**
	 * 创建组织维度
	 */
	private static DynamicObject createDimOfOrg(Long anaSystemId) {
		// 构造组织维度
		DynamicObject orgDimension = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
		// Unlike the period and account dimensions, the org dimension sets no typefield, grouptype
		// or group_id, so it carries no group restriction.
		orgDimension.set("number", "org");
		orgDimension.set("name", ResManager.loadKDString("组织", "FAFAnasystemSettingHelper_9", "macc-faf-common"));
		orgDimension.set("status", "C");
		orgDimension.set("creator", RequestContext.get().getCurrUserId());
		orgDimension.set("enable", "1");
		orgDimension.set("createtime", new Date());
		orgDimension.set("system", anaSystemId);
		orgDimension.set("isdefault", "1");
		orgDimension.set("dimensiontype", "1");
		orgDimension.set("systemsource", "0");
		String orgEntityFid = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id", new QFilter("number", QCP.equals, "bos_org").toArray()).getString("id");
		orgDimension.set("dimensionsource", orgEntityFid);
		DynamicObjectCollection dynamicObjectCollection = orgDimension.getDynamicObjectCollection("dimensionentryentity");
		FAFEntityMetadata entityMetadata = new FAFEntityMetadata("bos_org");
		// One entry row per default field, filled from the bos_org metadata when that field is
		// found.
		for (String defaultField : defaultFields) {
			DynamicObject dynamicObject = dynamicObjectCollection.addNew();
			FAFEntityMetadata.RefFieldProp refFieldProp = entityMetadata.getRefFieldProp(defaultField);
			if(refFieldProp != null) {
				dynamicObject.set("fieldname", refFieldProp.getDisplayName());
				dynamicObject.set("fieldnumber", refFieldProp.getName());
				dynamicObject.set("datatype", refFieldProp.getType());
			}
		}
		return orgDimension;
	}

}
