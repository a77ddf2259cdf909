/*
 * Static helpers that serve index queries. They read an index's dimensions through the root built
 * by FAFIndexDynamicObject, map each dimension type to a base-data entity and a primary-key class,
 * and convert raw values to that class. They also turn a saved filter-condition JSON into a
 * QFilter, query index ids and models from pa_fasindex, and build a FAFIndex from report query
 * parameters. The methods share no state, so they can be called in any order.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.mservice.ModelCommonServiceHelper;

public class FAFIndexBusinessHelper {

	/**
	 * Keeps only the dimensions common to every given index. The first root's getDimensions list
	 * becomes the result, and each later root narrows it with retainAll, which compares by equals.
	 * With no arguments the loop never runs and the method returns null.
	 */
	public static List<DynamicObject> loadAllDimensions(Object... pkValues) {
		List<DynamicObject> list = null;
		for (Object obj : pkValues) {
			FAFIndex root = FAFIndexDynamicObject.create(obj).getRoot();
			if (list == null) {
				list = root.getDimensions();
			} else { // 取交集
				list.retainAll(root.getDimensions());
			}
		}
		return list;
	}


	/**
	 * Gives the primary keys of the index's dimensions in the order getDimensions returns them.
	 */
	public static List<Object> loadAllDimensionIds(Object pkId) {
		FAFIndex root = FAFIndexDynamicObject.create(pkId).getRoot();
		return root.getDimensions().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
	}

	/**
	 * Same keys as loadAllDimensionIds, collected into a set, so duplicate keys collapse.
	 */
	public static Set<Object> loadAllDimensionIdSet(Object pkId) {
		FAFIndex root = FAFIndexDynamicObject.create(pkId).getRoot();
		return root.getDimensions().stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
	}

	/**
	 * A null model gives null instead of a table number.
	 */
	public static String getEntityNumber(DynamicObject dyModel) {
		if (dyModel != null) {
			return ModelCommonServiceHelper.getTableNumber(dyModel);
		}
		return null;
	}

	/**
	 * The dimension must not be null. A base-data dimension gives its dimensionsource_id value, an
	 * assistant-data dimension gives the fixed detail entity, and any other type gives null.
	 */
	public static String getBasedataByDimension(DynamicObject dimension) {
		String dimensiontype = dimension.getString("dimensiontype");
		if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
			return dimension.getString("dimensionsource_id");
		} else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
			return "bos_assistantdata_detail";
		}
		return null;
	}

	/**
	 * Builds a map from each enum-type dimension's number to its own map of enum value to title;
	 * other dimension types are skipped. Collectors.toMap throws if one dimension repeats a value
	 * or has a null title.
	 */
	public static Map<String, Map<Object, String>> getEnumDimMap(Map<Object, DynamicObject> dimensionMap) {
		List<DynamicObject> enumDimList = dimensionMap.values().stream()
				.filter(dy -> FAFDimensionTypeEnum.DENUMS.eqScene(dy.getString("dimensiontype")))
				.collect(Collectors.toList());
		Map<String, Map<Object, String>> result = new HashMap(enumDimList.size());
		for (DynamicObject enumDimDy : enumDimList) {
			DynamicObjectCollection enumValueCol = enumDimDy.getDynamicObjectCollection("entryentityenums");
			Map<Object, String> collect = (Map)
					enumValueCol.stream().collect(Collectors.toMap(row -> row.get("value"), row -> row.getString("title")));
			result.put(enumDimDy.getString("number"), collect);
		}
		return result;
	}

	/**
	 * Empty JSON gives an empty list; otherwise the list holds the single built filter, or nothing
	 * when that filter is null.
	 */
	public static List<QFilter> getIndexModelQFilter(String entityNumber, String conditionJson) {
		if (StringUtils.isEmpty(conditionJson)) {
			return new ArrayList<>(0);
		}
		List<QFilter> list = new ArrayList<>(1);
		QFilter qFilter = getIndexModelSimpleQFilter(entityNumber, conditionJson);
		if (qFilter != null) {
			list.add(qFilter);
		}
		return list;
	}

	/**
	 * Deserialises the condition and cuts each dotted field name back to its part before the first
	 * dot, for example "a.name" becomes "a". On those rows compare type "9" is replaced by "83"
	 * with the single value "0". A KDBizException passes through unchanged; any other failure
	 * becomes a KDBizException with the localized configuration-error message.
	 */
	public static QFilter getIndexModelSimpleQFilter(String entityNumber, String conditionJson) {
		try {
			if (StringUtils.isEmpty(conditionJson)) {
				return null;
			}
			// fasindexmodel_bas.name=/k/  前缀修改
			FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
			List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
			for (SimpleFilterRow simpleFilterRow : filterRow) {
				String fieldName = simpleFilterRow.getFieldName();
				int charIndex = fieldName.indexOf(".");
				if (charIndex > -1) {
					simpleFilterRow.setFieldName(fieldName.substring(0, charIndex));
					if ("9".equals(simpleFilterRow.getCompareType())) {
						simpleFilterRow.setCompareType("83");
						FilterValue filterValue = new FilterValue();
						filterValue.setValue("0");
						simpleFilterRow.setValue(Collections.singletonList(filterValue));
					}
				}
			}
			FilterBuilder filterBuilder = new FilterBuilder(
					EntityMetadataCache.getDataEntityType(entityNumber),
					filterCondition, new DefaultFilterValueSetter() {
				@Override
				public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
					// When a row carries base-data ids, their values are the filter values;
					// otherwise the default setter decides.
					List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
					if (baseDataIds.isEmpty()) {
						return new DefaultFilterValueSetter().getFieldValue(simpleFilterRow);
					}
					return simpleFilterRow.getBaseDataIds()
							.stream()
							.map(FilterValue::getValue).collect(Collectors.toList());
				}
			},
					true, null);
			// The filter is built first so that getQFilter returns the built result.
			filterBuilder.buildFilter(false);
			return filterBuilder.getQFilter();
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new KDBizException(ResManager.loadKDString("指标“维度过滤条件”配置错误。", "FAFIndexBusinessHelper_1", "macc-faf-business", new Object[]{}));
		}
	}

	public static QFilter getQFilterByDimension(DynamicObject dimension) {
		return ModelBusinessServiceHelper.getQFilterByDimension(dimension);
	}

	/**
	 * Long targets accept a Long as is and otherwise parse the value's text, so "123" gives 123L.
	 * Text such as "abc", or a null value that reads as "null", throws a KDBizException naming the
	 * parameter. Date targets go through FAFDateRange.toDate, and every other type returns
	 * String.valueOf(o).
	 */
	public static Object covertTypeTo(String name, Class<?> primaryKeyType, Object o) {
		if (primaryKeyType == Long.class) {
			if (o instanceof Long) {
				return o;
			}
			try {
				return Long.parseLong(String.valueOf(o));
			} catch (Exception ex) {
				throw new KDBizException(String.format(ResManager.loadKDString("参数“%s”入参类型错误。", "FAFIndexBusinessHelper_2", "macc-faf-business", new Object[]{}), name));
			}

		} else if (primaryKeyType == Date.class) {
			return FAFDateRange.toDate(String.valueOf(o));
		}
		return String.valueOf(o);
	}

	/**
	 * Base-data dimensions need a non-null dimensionsource. They look up its entity metadata and
	 * give String for a varchar primary key, else Long. Assistant data gives Long, date gives
	 * Date, and every other type, including unknown ones, gives String.
	 */
	public static Class<?> getDimensionPrimaryKeyType(DynamicObject dimension) {
		String dimensiontype = dimension.getString("dimensiontype");
		if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
			Object dimensionsource = dimension.getDynamicObject("dimensionsource").getPkValue();
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String) dimensionsource);
			ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
			if (primaryKey instanceof VarcharProp) {
				return String.class;
			}
			return Long.class;
		} else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
			return Long.class;
		} else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
			return String.class;
		} else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
			return String.class;
		} else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
			return Date.class;
		}
		return String.class;
	}

	/**
	 * Returns ids in the same order as the given numbers, within one system. A number with no
	 * match gives a null entry, and a repeated input number repeats its id. toMap throws if the
	 * query returns one number twice.
	 */
	public static List<Long> getOrderedIndexIdsByNumbers(List<String> indexNumberList, Long systemId) {
		List<Long> indexIds = new ArrayList<>(16);
		QFilter numberFilter = new QFilter("number", "in", indexNumberList);
		QFilter systemFilter = new QFilter("system", "=", systemId);
		Map<String, Long> indexNumberIdsMap = QueryServiceHelper.query("pa_fasindex", "id,number", new QFilter[]{numberFilter, systemFilter}).stream()
				.collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));

		for (String indexNumber : indexNumberList) {
			indexIds.add(indexNumberIdsMap.get(indexNumber));
		}
		return indexIds;
	}

	/**
	 * Only elementary-category indexes count, so other ids are skipped; model ids shared by
	 * several indexes appear once.
	 */
	public static Set<Long> getModelByIds(List<Long> indexIds) {
		return QueryServiceHelper.query("pa_fasindex", "id,model",
						new QFilter[]{new QFilter("id", "in", indexIds),
								new QFilter("category", "=", FAFIndexCategoryEnum.ELEMENTARY.getCode())})
				.stream().map(t -> t.getLong("model")).collect(Collectors.toSet());
	}

	/**
	 * Reads pkValue, comparisontype and includeProcess from the custom parameters. Only the exact
	 * string "false" turns process inclusion off; any other value or a missing key leaves the
	 * FAFIndex default.
	 */
	public static FAFIndex buildFasIndex(ReportQueryParam queryParam) {
		Map<String, Object> customParam = queryParam.getCustomParam();
		String comparisontype = (String) customParam.get("comparisontype");
		FAFIndex fasindex = FAFIndexDynamicObject.create(customParam.get("pkValue"))
				.calculateMix(customParam, comparisontype);
		String includeProcess = (String) customParam.get("includeProcess");
		if ("false".equals(includeProcess)) {
			fasindex.setIncludeProcess(false);
		}
		return fasindex;
	}
}
