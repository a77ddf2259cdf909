/*
 * Resolves a configured dimension mapping, read from the inherited dynamic object, in both
 * directions. Each "entryentity" row holds JSON for a source-value map and a target-value map.
 * getS_sourceToTarget flattens the rows into a lookup from joined source values to the value under
 * target. mappingParams goes the other way: it keeps the source maps whose target field value is
 * in a given ID set, then rekeys them by each dimension's source number. Along the way it
 * batch-translates IDs to numbers for BcmSyncDimension dimensions. Both lookups are built lazily
 * on first use and then cached in fields.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.faf.datasync.exec.impl.BcmSyncDimension;

public class DataSyncMapping extends DataSync {

	private static final long serialVersionUID = -3427836709756664553L;
	/**
	 * Key read from every row's target map to get the value stored in s_sourceToTarget.
	 */
	private final String target;
	/**
	 * Parsed source map to target map for every row, or null until mappingParams first runs. Rows
	 * with equal source maps collapse into one key, and the later row wins.
	 */
	private Map<Map<String, Object>, Map<String, Object>> mappingSourceToTarget;

	private List<DataSyncDimension> sourceDimensions;

	private List<String> sourceFields;

	/**
	 * 源纬度与目标纬度的映射关系，由source映射到target:<br>
	 * k=value1_value2_value3_value4<br>
	 * v=targetValue
	 */
	private Map<String, Object> s_sourceToTarget;

	public DataSyncMapping(DynamicObject dynamic, String target) {
		super(dynamic);
		this.target = target;
	}

	/**
	 * Joins values in sourceFields order, not map order. For fields [org, acct] and values
	 * {acct=A, org=1} the key is "1_A". A field missing from the map contributes the text "null".
	 */
	private String buildSourceValueKey(List<String> sourceFields, LinkedHashMap<String, Object> sourceValuesMap) {
		return sourceFields.stream().map(s -> String.valueOf(sourceValuesMap.get(s))).collect(Collectors.joining("_"));
	}

	/**
	 * Always rebuilds s_sourceToTarget. It rebuilds the full map only when the flag is true, so a
	 * getS_sourceToTarget call alone leaves mappingSourceToTarget null.
	 */
	private void generatorMappingData(boolean loadTargetToSource) {
		DynamicObjectCollection entryentity = dynamic.getDynamicObjectCollection("entryentity");
		if (loadTargetToSource) {
			mappingSourceToTarget = new HashMap<>(entryentity.size());
		}
		// 构造反映射
		s_sourceToTarget = new HashMap<>(entryentity.size());
		for (DynamicObject entry : entryentity) {
			String sourcedimtext = entry.getString("sourcedimtext");
			String targetdimtext = entry.getString("targetdimtext");
			LinkedHashMap<String, Object> sourceValuesMap = SerializationUtils.fromJsonString(sourcedimtext,
					LinkedHashMap.class);
			LinkedHashMap<String, Object> targetValuesMap = SerializationUtils.fromJsonString(targetdimtext,
					LinkedHashMap.class);
			if (loadTargetToSource) {
				mappingSourceToTarget.put(sourceValuesMap, targetValuesMap);
			}
			// Rows whose joined keys are equal overwrite each other here, even if their source
			// maps differ.
			s_sourceToTarget.put(buildSourceValueKey(getSourceFields(), sourceValuesMap), targetValuesMap.get(target));
		}
	}

	/**
	 * Target values in the JSON may be Long, String or another number, so the value is normalised
	 * to Long before the lookup. For example "100" and Integer 100 both match 100L. Unparseable
	 * text such as "abc" gives false, and so does a null set.
	 */
	private boolean contains(Set<Long> targetVals, Object targetVal) {
		if (targetVals == null) {
			return false;
		}
		if (targetVal == null) {
			return targetVals.contains(null);
		}
		if (targetVal instanceof Long) {
			return targetVals.contains((Long) targetVal);
		}
		try {
			return targetVals.contains(Long.valueOf(String.valueOf(targetVal)));
		} catch (Exception ex) {
			return false;
		}

	}

	/**
	 * Returns one rekeyed map for each distinct source map whose value under targetFieldNumber is
	 * in targetValues. With no source dimensions set, each returned map is empty.
	 */
	public List<Map<String, Object>> mappingParams(String targetFieldNumber, Set<Long> targetValues) {
		if (mappingSourceToTarget == null) {
			this.generatorMappingData(true);
		}
		List<DataSyncDimension> dimensions = getSourceDimensions();
		Map<DataSyncDimension, Map<Object, String>> dimIdToNumMap = new HashMap<>(dimensions.size());
		for (DataSyncDimension dimension : dimensions) {
			// A null entry means no translation, so getMaps copies that dimension's raw value
			// unchanged.
			dimIdToNumMap.put(dimension, null);
		}
		Set<Map<String, Object>> sourceMapSet = new HashSet<>();
		Map<DataSyncDimension, Set<Object>> sourceIDs = new HashMap<>();
		Set<Map.Entry<Map<String, Object>, Map<String, Object>>> sTtEntries = mappingSourceToTarget.entrySet();
		for (Map.Entry<Map<String, Object>, Map<String, Object>> entry : sTtEntries) {
			// 源纬度值
			Map<String, Object> sourceMap = entry.getKey();
			Map<String, Object> targetMap = entry.getValue();
			Object targetVal = targetMap.get(targetFieldNumber);
			// 数据完整性较差，相等判断时需要自行处理String与Long的转换
			if (contains(targetValues, targetVal)) {
				// Collecting into a set drops duplicate source maps, so each match is returned
				// once.
				sourceMapSet.add(sourceMap);
				for (DataSyncDimension dimension : dimensions) {
					// 这里只有维度类型的纬度才需要处理ID到Number映射
					if (dimension instanceof BcmSyncDimension) {
						Object val = sourceMap.get(dimension.getNumber());
						Set<Object> ids = sourceIDs.get(dimension);
						if (ids == null) {
							Set<Object> set = new HashSet<>();
							set.add(val);
							sourceIDs.put(dimension, set);
						} else {
							ids.add(val);
						}
					}
				}

			}
		}
		// 批量加载ID到编码的映射
		Set<Map.Entry<DataSyncDimension, Set<Object>>> entriedSet = sourceIDs.entrySet();
		for (Entry<DataSyncDimension, Set<Object>> entry : entriedSet) {
			DataSyncDimension dimension = entry.getKey();
			// 这里只有维度类型的纬度才需要处理ID到Number映射
			if (dimension instanceof BcmSyncDimension) {
				// One lookup per dimension, covering every ID gathered from all matched rows.
				Map<Object, String> tTsMapping = ((BcmSyncDimension) dimension)
						.loadIdToNumberMap(entry.getValue());
				dimIdToNumMap.put(entry.getKey(), tTsMapping);
			}
		}
		return getMaps(sourceMapSet, dimIdToNumMap);
	}

	/**
	 * Only source keys equal to some dimension's getNumber() are copied; others are dropped. A
	 * translated dimension whose ID has no number in the loaded map gets null.
	 */
	private List<Map<String, Object>> getMaps(Set<Map<String, Object>> sourceMapSet,
			Map<DataSyncDimension, Map<Object, String>> dimIdToNumMap) {
		List<Map<String, Object>> maps = new ArrayList<>(sourceMapSet.size());
		for (Map<String, Object> sourceMap : sourceMapSet) {
			Map<String, Object> map = new HashMap<>(dimIdToNumMap.size());
			for (Entry<String, Object> entry : sourceMap.entrySet()) {
				String sourceDimensionNumber = entry.getKey();
				Object sourceDimensionVal = entry.getValue();
				for (Entry<DataSyncDimension, Map<Object, String>> mapEntry : dimIdToNumMap.entrySet()) {
					DataSyncDimension dimension = mapEntry.getKey();
					Map<Object, String> idToNumber = mapEntry.getValue();
					if (Objects.equals(sourceDimensionNumber, dimension.getNumber())) {
						if (idToNumber == null) {
							map.put(dimension.getSourceNumber(), sourceDimensionVal);
						} else {
							map.put(dimension.getSourceNumber(), idToNumber.get(sourceDimensionVal));
						}
					}
				}
			}
			maps.add(map);
		}
		return maps;
	}

	/**
	 * 获取源纬度字段编码列表
	 */
	public List<String> getSourceFields() {
		// Built once from the "sourcedim" rows, keeping each row's basedata number in row order.
		// Later changes to the dynamic object are not picked up.
		if (sourceFields == null) {
			DynamicObjectCollection sourcedim = dynamic.getDynamicObjectCollection("sourcedim");
			sourceFields = new ArrayList<>(sourcedim.size());
			for (DynamicObject dynamicObject : sourcedim) {
				DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
				sourceFields.add(fbasedataid.getString("number"));
			}
		}
		return sourceFields;
	}

	public Map<String, Object> getS_sourceToTarget() {
		if (s_sourceToTarget == null) {
			this.generatorMappingData(false);
		}
		return s_sourceToTarget;
	}

	public List<DataSyncDimension> getSourceDimensions() {
		if (sourceDimensions == null) {
			// Returned when setSourceDimensions was never called or was given null.
			return Collections.emptyList();
		}
		return sourceDimensions;
	}

	public void setSourceDimensions(List<DataSyncDimension> sourceDimensions) {
		this.sourceDimensions = sourceDimensions;
	}

}
