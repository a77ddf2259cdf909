/*
 * Reads data source configuration records of entity "pa_datasourceconfig" and turns them into an
 * entity number, query filters, a config model, OLAP dimension metadata or an import source type.
 * For filters, queryOneDataSourceFilterById calls queryDataSourceFiltersByIds, and that calls
 * parseQFilter for each loaded record; parseQFilter joins a saved entity filter with a book type
 * condition. For dimensions, getDimensionFromId maps datasource_type to an OlapFromServiceEnum,
 * and getDimensionFromParamSetting then asks RequestFactoryBuilder for all dimensions. All methods
 * are static and share no state, so they can be called in any order.
 */
package kd.macc.faf.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.model.impl.DataSourceConfigModel;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.ParamBuilder;
import kd.macc.faf.olap.driver.RequestFactoryBuilder;

/**
 * @description: 数据源工具类
 */
public class FAFDataSourceConfigHelper {

	/**
	 * 根据数据源id获取实体
	 *
	 * @param id
	 *            数据源id
	 * @return 实体编号
	 */
	public static String queryEntityById(Object id) {
		DynamicObject source = loadData(id);
		return queryEntity(source);
	}

	/**
	 * 获取实体编码
	 *
	 * @param dataSource
	 *            数据源对象
	 * @return 实体编号
	 */
	public static String queryEntity(DynamicObject dataSource) {
		// dataSource must not be null. A record with no entity reference gives null instead of a
		// string.
		DynamicObject entityObj = dataSource.getDynamicObject("entity_number");
		if (entityObj == null) {
			return null;
		}
		return String.valueOf(entityObj.getPkValue());
	}

	/**
	 * 根据id加载数据
	 *
	 * @param id
	 *            id
	 * @return 数据源
	 */
	public static DynamicObject loadData(Object id) {
		return BusinessDataServiceHelper.loadSingle(id,
				EntityMetadataCache.getDataEntityType("pa_datasourceconfig"));
	}

	/**
	 * 根据id获取数据源过滤条件
	 *
	 * @param dataSourceId
	 *            数据源id
	 * @return 过滤条件
	 */
	public static QFilter queryOneDataSourceFilterById(Long dataSourceId) {
		Map<Long, QFilter> filterMap = queryDataSourceFiltersByIds(dataSourceId);
		// Only the first filter is returned. The result is null when the record is not loaded, or
		// when it has neither a saved filter nor a book type condition.
		return filterMap.values().stream().findFirst().orElse(null);
	}

	/**
	 * 根据ids获取数据源过滤条件
	 * @param ids ids
	 * @return 过滤条件
	 */
	public static Map<Long, QFilter> queryDataSourceFiltersByIds(Object... ids) {
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(ids, "pa_datasourceconfig");
		LinkedHashMap<Long, QFilter> qFilterMap = new LinkedHashMap<>();
		// Records for which parseQFilter returns null are left out, so the map can have fewer
		// entries than ids. LinkedHashMap keeps the iteration order of the loaded map.
		for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : dynamicObjectMap.entrySet()) {
			DynamicObject dynamicObject = objectDynamicObjectEntry.getValue();
			// The key is the record's own id field, not the lookup key of the loaded map.
			Long dataSourceId = dynamicObject.getLong("id");
			QFilter qFilter = parseQFilter(dynamicObject);
			if (qFilter != null) {
				qFilterMap.put(dataSourceId, qFilter);
			}

		}
		return qFilterMap;
	}

	/**
	 * 解析过滤
	 *
	 * @param dy
	 *            数据源
	 * @return q过滤
	 */
	public static QFilter parseQFilter(DynamicObject dy) {
		QFilter qFilter = null;
		// 过滤条件
		DynamicObject entity = dy.getDynamicObject("entity_number");
		String filterJson = dy.getString("entityfilter_tag");
		// An empty tag means no saved filter, so only the book type condition below can produce a
		// result. With a saved filter, entity_number must be set, because entity is dereferenced
		// here.
		if (StringUtils.isNotEmpty(filterJson)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
			MainEntityType number = EntityMetadataCache.getDataEntityType(entity.getString("number"));
			FilterBuilder filterBuilder = new FilterBuilder(number, filterCondition);
			filterBuilder.buildFilter(false);
			qFilter = filterBuilder.getQFilter();
		}
		// 数据源类型为1、2、4时，还需追加账套类型过滤
		String dsType = dy.getString("datasource_type");
		// The type is compared as a string. For example, with type "2", a saved filter F and a
		// book type whose key is 100, the result is F AND booktype = 100. With type "3" the result
		// is F alone, and with no saved filter it is booktype = 100 alone.
		if ("1".equals(dsType) || "2".equals(dsType) || "4".equals(dsType)) {
			DynamicObject accountbookstype = dy.getDynamicObject("accountbookstype");
			if (accountbookstype != null) {
				QFilter booktype = new QFilter("booktype", "=", accountbookstype.getPkValue());
				if (qFilter != null) {
					qFilter.and(booktype);
				} else {
					qFilter = booktype;
				}
			}
		}
		return qFilter;
	}

	/**
	 * 根据数据源主键数值过滤出所有系统内置(issystem)为true的配置名称和编码列表
	 * @param primaryKeyValues 数据源主键
	 * @return 所有系统内置(issystem)为true的配置名称和编码列表
	 */
	public static List<String> filterIsSystemDataSourceNameNumberListAmountPrimaryKeys(Object[] primaryKeyValues) {
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues,
				"pa_datasourceconfig");
		// Records whose issystem is false are dropped, and each kept record becomes
		// "name(number)". For example, name Ledger and number DS01 give "Ledger(DS01)". The list
		// follows the order of the loaded map.
		return dynamicObjectMap.values().stream().filter(dy -> dy.getBoolean("issystem"))
				.map(dy -> String.format("%s(%s)", dy.getString("name"), dy.getString("number")))
				.collect(Collectors.toList());
	}

	/**
	 * 根据id获取数据源配置
	 * @param datasourceId id
	 * @return 数据源配置
	 */
	public static DataSourceConfigModel getDataSource(Long datasourceId) {
		DataSourceConfigModel dataSourceConfigModel = new DataSourceConfigModel();
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(datasourceId,
				"pa_datasourceconfig");
		dataSourceConfigModel.loadFromDynamicObject(dynamicObject);
		return dataSourceConfigModel;
	}

	/**
	 * 根据id获取数据源过滤条件
	 * @param datasourceId id
	 * @return 维度 -> 维度值
	 */
	public static Map<String, Set<String>> getDatasourceFilters(Long datasourceId) {
		DataSourceConfigModel dataSource = getDataSource(datasourceId);
		List<DataSourceConfigModel.FilterEntry> filterEntries = dataSource.getFilterEntries();
		// Collectors.toMap throws IllegalStateException when two filter entries share a dimension
		// number. It throws NullPointerException when a member set is null. The resulting map has
		// no defined order.
		Map<String, Set<String>> collect = filterEntries.stream().collect(
				Collectors.toMap(DataSourceConfigModel.FilterEntry::getDimNumber,
						DataSourceConfigModel.FilterEntry::getMemberNumbers));
		return collect;
	}

	/**
	 * 根据数据源id获取维度
	 *
	 * @param datasourceId
	 *            id
	 * @return 维度信息
	 */
	public static Collection<OlapServerDimemsionMetaInfo> getDimensionFromId(Long datasourceId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(datasourceId,
				"pa_datasourceconfig");
		String type = dynamicObject.getString("datasource_type");
		OlapFromServiceEnum anEnum = OlapFromServiceEnum.getEnum(type);
		// A type with no OLAP service mapping gives an empty list, not an exception.
		if (anEnum == null) {
			return Collections.emptyList();
		}
		String paramsrcTag = dynamicObject.getString("paramsrc_tag");
		return getDimensionFromParamSetting(anEnum, paramsrcTag);
	}

	/**
	 * 从服务中获取维度
	 *
	 * @param olapFromServiceEnum
	 *            数据源类型
	 * @param paramsrc
	 *            数据源参数
	 * @return 维度信息
	 */
	public static Collection<OlapServerDimemsionMetaInfo> getDimensionFromParamSetting(
			OlapFromServiceEnum olapFromServiceEnum, String paramsrc) {
		// The request parameter is built once from paramsrc_tag. The lambda ignores its argument
		// and hands back this same object on every call.
		OlapRequestParam param1 = ParamBuilder.getParam(olapFromServiceEnum, paramsrc);
		Map<String, OlapServerDimemsionMetaInfo> allDim = RequestFactoryBuilder.getAllDim(olapFromServiceEnum,
				param -> {
					// 固定返回，不使用其余参数
					return param1;
				});
		return allDim.values();
	}

	/**
	 * 数据源类型转成导入系统源类型
	 *
	 * @param dataSourceTypeEnum 数据源类型
	 * @return 导入系统源类型
	 */
	public static ImportSystemSourceTypeEnum transformDataSourceEnumToImportSystemSourceEnum(DataSourceTypeEnum dataSourceTypeEnum) {
		// Only BCM and EPM have an import counterpart. Any other type throws KDBizException with a
		// localized message, and a null argument fails in the switch itself.
		switch (dataSourceTypeEnum) {
			case BCM:
				return ImportSystemSourceTypeEnum.BCM;
			case EPM:
				return ImportSystemSourceTypeEnum.EPM;
			default:
				throw new KDBizException(ResManager.loadKDString("不支持的数据源类型", "FAFDataSourceConfigHelper_0", "macc-faf-common", new Object[0]));
		}
	}
}
