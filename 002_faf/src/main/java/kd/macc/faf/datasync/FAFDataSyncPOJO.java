/*
 * Carries one sync scheme's field mappings, conditions, default values and flex-field settings as
 * a serializable value. It also holds transformers that are attached later, during execution. The
 * mapping and flex-field members are fixed at construction. The relationship transformer exists
 * only after buildTransformer has been given the row layout. The date conversion field and its
 * transformer stay null until their setters run.
 */
package kd.macc.faf.datasync;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.faf.engine.task.impl.FAFDataSyncTaskBuilder;

public class FAFDataSyncPOJO implements Serializable {
	private static final long serialVersionUID = -6454863009068438183L;
	// 字段映射 {目标字段：xx.number，源字段：..}
	private final Map<String, String> fieldMappings;
	// {目标字段：=1003}
	private final Map<String, String> conditionMap;
	// {目标字段：常量1003}
	private final Map<String, Object> defaultValueMap;

	private final String dataSourceNumber;
	// 分录的核算维度
	private final Set<String> flexFields;
	private final String entryNumber;
	private final Set<String> subEntryFlexSet;
	private long schemeId;

	/**
	 * Static and shared by all instances, so getFlexFieldNumber gives the same value whatever the
	 * scheme.
	 */
	private static final String flexFieldNumber = "assvals";

	private AlgoXRelationShipWritePosTransformer transformer;
	private String dateConversionFiled;
	private DateConversionTransFormer dateTransFormer;

	//层级与各层级对应的度量
	private Map<Integer, Set<String>> levelMeasureMap;

	public FAFDataSyncPOJO(
			Map<String, String> fieldMappings,
			Map<String, String> conditionMap,
			Map<String, Object> defaultValueMap,
			String dataSourceNumber,
			Set<String> flexFields,
			String entryNumber,
			Set<String> subEntryFlexSet,
			long schemeId, Map<Integer, Set<String>> levelMeasureMap) {
		this.fieldMappings = fieldMappings;
		this.conditionMap = conditionMap;
		this.defaultValueMap = defaultValueMap;
		this.dataSourceNumber = dataSourceNumber;
		this.flexFields = flexFields;
		this.entryNumber = entryNumber;
		this.subEntryFlexSet = subEntryFlexSet;
		this.schemeId = schemeId;
		// A null level map is replaced with an empty one. Since there is no setter,
		// getLevelMeasureMap never returns null.
		this.levelMeasureMap = levelMeasureMap == null ? new HashMap<>(3) : levelMeasureMap;
	}

	public Map<String, String> getFieldMappings() {
		return fieldMappings;
	}

	public Map<String, String> getConditionMap() {
		return conditionMap;
	}

	public Map<String, Object> getDefaultValueMap() {
		return defaultValueMap;
	}

	public String getDataSourceNumber() {
		return dataSourceNumber;
	}

	public Set<String> getFlexFields() {
		return flexFields;
	}

	public String getEntryNumber() {
		return entryNumber;
	}

	public Set<String> getSubEntryFlexSet() {
		return subEntryFlexSet;
	}
	public String getFlexFieldNumber() {
		return flexFieldNumber;
	}

	/**
	 * Builds the mapping relationship from schemeId through FAFDataSyncTaskBuilder and binds it to
	 * the given row metadata. getTransformer returns null before the first call, and a second call
	 * replaces the earlier transformer.
	 */
	public void buildTransformer(RowMeta rowMeta) {
		this.transformer = AlgoXRelationShipWritePosTransformer.buildTransformer(
				FAFDataSyncTaskBuilder.buildMappingRelationShip(this.schemeId), rowMeta);
	}

	public AlgoXRelationShipWritePosTransformer getTransformer() {
		return this.transformer;
	}

	public String getDateConversionFiled() {
		return dateConversionFiled;
	}

	public void setDateConversionFiled(String dateConversionFiled) {
		this.dateConversionFiled = dateConversionFiled;
	}


	public DateConversionTransFormer getDateTransFormer() {
		return dateTransFormer;
	}

	public void setDateTransFormer(DateConversionTransFormer dateTransFormer) {
		this.dateTransFormer = dateTransFormer;
	}

	public Map<Integer, Set<String>> getLevelMeasureMap() {
		return levelMeasureMap;
	}
	/**
	 * True only with two or more levels. A single level, for example {1: [amount]}, gives false,
	 * and so does the empty default map.
	 */
	public boolean isMultiLevelMeasure() {
		return levelMeasureMap != null && levelMeasureMap.size() > 1;
	}
}
