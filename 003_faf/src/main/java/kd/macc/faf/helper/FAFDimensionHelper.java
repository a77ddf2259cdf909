/*
 * Static helpers for dimension records of entity "pa_dimension". They build a type filter, load
 * dimensions by id, check the preset flag, and query or delete dimensions by analysis system. They
 * also read BCM or EPM import mappings, list enum values and infer a field's data type from entity
 * metadata. queryDimensionMappingByAnaSystem first collects the dimension primary keys of the
 * given systems. It then passes them to queryDimensionMappingByDimensionIds, which renames each
 * source's columns to shared aliases so callers read both kinds of row the same way. No state is
 * kept between calls.
 */
package kd.macc.faf.helper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;

public class FAFDimensionHelper {
	/**
	 * 获取维度类型过滤
	 *
	 * @param dimension
	 *            维度
	 * @return 过滤
	 */
	public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
		// typefield holds the name of the field to filter on, and group_id holds the value. For
		// example, "group" and 5 give group = 5. If either one is missing the result is null,
		// meaning no type restriction.
		String grouptype = dimension.getString("typefield");
		Object group_id = dimension.get("group_id");
		if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
			return new QFilter(grouptype, "=", group_id);
		}
		return null;
	}

	/**
	 * 加载维度
	 *
	 * @param dimensionIds
	 *            主键
	 * @return 加载数据
	 */
	public static DynamicObject[] loadDimension(Object[] dimensionIds) {
		Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(dimensionIds,
				"pa_dimension");
		// Ids that are not found are absent from the map, so the array can be shorter than
		// dimensionIds. Its order follows the map.
		return dimensions.values().toArray(new DynamicObject[dimensions.size()]);
	}

	/**
	 *
	 * 数据维度是否为预置数据
	 */
	public static boolean isDefaultPresetDimension(Object dimensionId) {
		// Only the isdefault field is loaded, and it is read as a string and compared with "true".
		// A dimension that is not found counts as not preset.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension",
				"isdefault", new QFilter("id", "=", dimensionId).toArray());
		if (dynamicObject == null) {
			return false;
		}
		return "true".equals(dynamicObject.getString("isdefault"));
	}

	/** 根据分析体系查询维度，排除预置数据
	 * @param anaSystemIds 分析体系Ids
	 * @return 维度集合
	 **/
	public static DynamicObjectCollection queryDimensionByAnaSystem(Object... anaSystemIds) {
		// Preset dimensions (isdefault true) are excluded, and only the id and system columns are
		// returned.
		QFilter systemIdFilter = new QFilter("system", "in", anaSystemIds);
		QFilter isDefaultFilter = new QFilter("isdefault", "=", Boolean.FALSE);
		return QueryServiceHelper.query("pa_dimension", "id,system",
				new QFilter[]{systemIdFilter, isDefaultFilter}, null);
	}

	/**
	 * 根据分析体系Id删除关联维度
	 *
	 * @param anaSystemIds 分析体系Id
	 */
	public static void deleteDimensionByAnaSystemIds(Object... anaSystemIds) {
		// Every dimension of the given systems is deleted, preset ones included, unlike
		// queryDimensionByAnaSystem.
		DeleteServiceHelper.delete("pa_dimension",
				new QFilter("system", "in", anaSystemIds).toArray());
	}

	/**
	 * 根据分析体系Id获取维度映射
	 *
	 * @param anaSystemIds 分析体系Id
	 * @param systemSourceEnum 导入系统源类型
	 * @return 维度映射
	 */
	public static DynamicObjectCollection queryDimensionMappingByAnaSystem(Object anaSystemIds, ImportSystemSourceTypeEnum systemSourceEnum) {
		// These are the primary keys of all dimensions in the given systems, preset ones included.
		List<Object> dimensionIdsOfAnaSystem = QueryServiceHelper.queryPrimaryKeys("pa_dimension",
				new QFilter("system", "in", anaSystemIds).toArray(), null, -1);
		return queryDimensionMappingByDimensionIds(dimensionIdsOfAnaSystem, systemSourceEnum);
	}

	/**
	 * 根据维度Ids获取维度映射, 返回列为: dimension | immodel | imdimension | imdimnumber | imdimname |
	 * membermodel
	 *
	 * @param dimensionIds 维度Ids
	 * @param systemSourceEnum 导入系统源类型
	 * @return 维度映射，不支持的类型返回null
	 */
	public static DynamicObjectCollection queryDimensionMappingByDimensionIds(List<Object> dimensionIds, ImportSystemSourceTypeEnum systemSourceEnum) {
		// Both branches alias the model, dimension, number and name columns to immodel,
		// imdimension, imdimnumber and imdimname. Any other source type returns null, so callers
		// must check the result, and a null enum fails in the switch.
		switch (systemSourceEnum) {
			case BCM:
				return QueryServiceHelper.query("faf_cmdimmapping",
						"dimension,cmmodel immodel,cmdimension imdimension,cmdimnumber imdimnumber,cmdimname imdimname,membermodel",
						new QFilter("dimension", "in", dimensionIds).toArray(), null);
			case EPM:
				return QueryServiceHelper.query("faf_epmdimmapping",
						"dimension,epmmodel immodel,epmdimension imdimension,epmdimnumber imdimnumber,epmdimname imdimname,membermodel",
						new QFilter("dimension", "in", dimensionIds).toArray(), null);
			default:
				return null;
		}
	}

	/** 获取枚举类型维度值
	 * @param dimension 维度
	 * @return ValueMapItem
	 */
	public static List<ValueMapItem> getValueMapItems(DynamicObject dimension) {
		// The record is reloaded by primary key, so the entryentityenums rows come from the cached
		// record and not from the passed object. Each row becomes a ValueMapItem made from its
		// value and a LocaleString of its title.
		DynamicObject dynObject = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(), "pa_dimension");
		DynamicObjectCollection items = dynObject.getDynamicObjectCollection("entryentityenums");
		return items.stream().map(dyn -> {
			return new ValueMapItem(null, dyn.getString("value"), new LocaleString(dyn.getString("title")));
		}).collect(Collectors.toList());
	}

	/**
	 * 获取实体字段对应的数据类型
	 *
	 * @param entityNumber 实体编码
	 * @param refField 字段
	 * @return 数据类型
	 */
	public static DataType getEntityFieldDataType(String entityNumber, String refField) {
		// A field name not found in the entity gives a null property. That matches none of the
		// instanceof checks and falls through to StringType.
		IDataEntityProperty property =  EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().get(refField);
		if (property instanceof BasedataProp) {
			MainEntityType propEntityType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
			ISimpleProperty primaryKey = propEntityType.getPrimaryKey();
			// A basedata field takes its type from the referenced entity's primary key. A varchar
			// key gives StringType, and any other key gives LongType.
			if (primaryKey instanceof VarcharProp) {
				return DataType.StringType;
			} else {
				return DataType.LongType;
			}
		} else if (property instanceof DateProp) {
			return DataType.DateType;
		} else if (property instanceof DateTimeProp) {
			return DataType.TimestampType;
		}
		return DataType.StringType;
	}
}
