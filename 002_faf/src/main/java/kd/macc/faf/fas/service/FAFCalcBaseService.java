package kd.macc.faf.fas.service;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.dto.FAFComparisonDTO;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.IProcess;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;

/**
 * 指标计算基础服务类
 * 
 */
public abstract class FAFCalcBaseService implements ICalculateService {

	protected static final Log logger = LogFactory.getLog(FAFCalcBaseService.class);
	/**
	 * Temporary field used to link index levels. It is added for single-field results and removed
	 * before output.
	 */
	protected static final String _link = "_link";

	protected abstract Map<String, Object> execute(FAFIndex fasIndex, int timeout);

	/**
	 * Enablement and permission for useOrgId are checked before calculating. The result is never
	 * null: an empty map still receives comparisonMap.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> commit(Long pkValue, Long useOrgId, Map<Long, Object[]> params,
			Map<String, Object> comparison) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pa_fasindex");
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, dataEntityType);
		FAFIndexDynamicObject fObject = FAFIndexDynamicObject.create(dynamicObject);
		fObject.checkEnable();
		fObject.checkPerm(useOrgId);
		FAFIndex fasIndex = fObject.calculate(params, comparison);
		//The request parameters beneath the comparison should be treated as active calls
		fasIndex.setRequestSource("service");
		fasIndex.setIncludeProcess(false);
		fasIndex.setMicroservice(true);
		Map<String, Object> commit = commit(fasIndex);
		if (commit == null) {
			commit = new LinkedHashMap<>();
		}
		commit.put("comparisonMap", FAFUtils.convert(fasIndex.getLinkMap()));
		return commit;
	}

	@Override
	public Map<String, Object> commitMix(Long pkValue, Long useOrgId, Map<String, Object> mixParams) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pa_fasindex");
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, dataEntityType);
		FAFIndexDynamicObject fObject = FAFIndexDynamicObject.create(dynamicObject);
		fObject.checkEnable();
		fObject.checkPerm(useOrgId);
		// Same flow as commit, with the comparison type parsed from mixParams.
		FAFIndex fasIndex = fObject.calculateMix(mixParams, FAFComparisonDTO.parseComparisonType(mixParams));
		//The request parameters of comparison should be treated as active calls
		fasIndex.setRequestSource("service");
		fasIndex.setIncludeProcess(false);
		fasIndex.setMicroservice(true);
		Map<String, Object> commit = commit(fasIndex);
		if (commit == null) {
			commit = new LinkedHashMap<>();
		}
		commit.put("comparisonMap", FAFUtils.convert(fasIndex.getLinkMap()));
		return commit;
	}

	@Override
	public Map<String, Object> commit(FAFIndex fasIndex) {
		// Default timeout of 600. The AlgoX path treats it as seconds.
		return commit(fasIndex, 600);
	}

	@Override
	public Map<String, Object> commit(FAFIndex fasIndex, int timeout) {
		LocalDateTime startTime = LocalDateTime.now();
		logger.info("start: {} execute : {}", startTime, fasIndex.toString());

		//Uses the cached result when caching applies.
		Map<String, Object> result = excuteFromCache(fasIndex, timeout);

		LocalDateTime endTime = LocalDateTime.now();
		logger.info("end: {} 耗时(毫秒): {}", endTime, Duration.between(startTime, endTime).toMillis());

		return result;
	}

	/**
	 * Cache lifetime of the result: for cached calculations the rest of today plus 10 minutes, otherwise 10
	 * minutes.
	 * 
	 * @param fasIndex the index being calculated
	 */
	protected CacheHint getCacheHint(FAFIndex fasIndex) {
		// Example: with 3,600,000 ms left today, the timeout is 3,600,000 + 600,000 = 4,200,000
		// ms. Otherwise it is 600,000 ms, which is ten minutes.
		CacheHint cacheHint = CacheHint.getDefault();
		if (FAFCalcCacheServiceHelper.isCacheCalc(fasIndex)) {
			// It is only within today's timeout, it is cached.
			cacheHint.setTimeout(FAFCalcCacheServiceHelper.todayRemainMillis() + 600000, TimeUnit.MILLISECONDS);
		} else {
			cacheHint.setTimeout(600000, TimeUnit.MILLISECONDS);
		}
		return cacheHint;
	}

	//Serves the result from the cache when caching applies, otherwise calculates it
	private Map<String, Object> excuteFromCache(FAFIndex fasIndex, int timeout) {
		// A cache miss calculates and saves. A hit returns the stored map without executing.
		if (FAFCalcCacheServiceHelper.isCacheCalc(fasIndex)) {
			Map<String, Object> cache = FAFCalcCacheServiceHelper.loadCache(fasIndex);
			if (cache == null) {
				cache = execute(fasIndex, timeout);
				FAFCalcCacheServiceHelper.saveCache(fasIndex, cache);
			}

			return cache;
		} else {
			// The cached information is erased.
			FAFCalcCacheServiceHelper.clearCache(fasIndex);
			return execute(fasIndex, timeout);
		}
	}

	protected String[] getGrouper(IProcess process) {
		String[] grouper = process.grouper();
		// With no grouping fields, grouping falls back to _link, which addLinkRow guarantees on
		// single-field results.
		if (grouper.length == 0) {
			grouper = new String[] { _link };
		}
		return grouper;
	}

	/**
	 * The map is insertion ordered: rowMeta, then cacheId, then cacheKey.
	 */
	protected Map<String, Object> buildResult(FAFIndex fasIndex, RowMeta rowMeta, String cacheId) {
		LinkedHashMap<String, Object> result = new LinkedHashMap<>(2);
		result.put("rowMeta", rowMeta);
		result.put("cacheId", cacheId);
		result.put("cacheKey", FAFCalcCacheServiceHelper.getCacheKey(fasIndex));
		return result;
	}

	protected boolean containDateField(RowMeta rowMeta) {
		//Determine if any date fields are included.
		Field[] fields = rowMeta.getFields();
		for (Field field : fields) {
			// Both timestamp and date columns count as date fields.
			if (field.getDataType().equals(DataType.TimestampType)
					|| field.getDataType().equals(DataType.DateType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Smartcube and other calculation requestors can use the ID instead of its name, where the attribute names of the
	 * dimensions need to be loaded.
	 * 
	 * @param dsResult The result set identifying the loaded dimension ID field
	 * @param fasIndex the index being calculated
	 */
	protected Map<String, Map<Object, String>> loadDimensionNames(DataSet dsResult, FAFIndex fasIndex) {
		try {
			HashMap<String, Map<Object, String>> result = new HashMap<>();
			//Fetching the dimensions and basedata used by the index
			Map<String, Object> mixParams = fasIndex.getMixParams();
			@SuppressWarnings("unchecked")
			Map<Long, Object[]> params = (Map<Long, Object[]>) FAFUtils.cast(mixParams.get("params"));
			if (params != null && params.size() > 0) {
				//Load the dimension
				Object[] pkvalus = params.keySet().toArray();
				Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkvalus,
						EntityMetadataCache.getDataEntityType("pa_dimension"));
				//Pre-loaded numbering enumeration
				Map<String, Map<Object, String>> enumDimMap = FAFIndexBusinessHelper.getEnumDimMap(dimensionMap);
				result.putAll(enumDimMap);

				//The dimension has utilized the basic data, and the IDs and names stored in it provide the data
				Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
				for (Map.Entry<Long, Object[]> entry : entries) {
					DynamicObject dimension = dimensionMap.get(entry.getKey());
					//The basic data used by the dimensions
					String basedata = FAFIndexBusinessHelper.getBasedataByDimension(dimension);
					// Only dimensions backed by basedata are queried. The others keep only their
					// enumerated names, if any.
					if (basedata != null) {
						String number = dimension.getString("number");
						//Distinct ids of this dimension in the result set
						Set<Object> ids = load(dsResult, number);

						//Filter Query by Dimension ID
						QFilter qFilter = new QFilter("id", "in", ids);
						// The query is limited to the distinct ids found in the result, at most
						// 48001.
						try (DataSet dataSet = QueryServiceHelper.queryDataSet("FASAlgoxBaseService_loadnames",
								basedata, "id,name", qFilter.toArray(), null)) {
							Map<Object, String> collect = StreamSupport
									.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.ORDERED),
											false)
									.collect(Collectors.toMap(row -> row.get("id"), row -> row.getString("name"),
											(o1, o2) -> o1));
							result.put(dimension.getString("number"), collect);
						}
					}
				}
			}
			return result;
		} catch (KDException | NoSuchPropertyException ex) {
			throw ex;
		} catch (AlgoException ex) {
			logger.warn("index algo exception", ex);
			throw new KDBizException(new ErrorCode("algo exception", ex.getMessage()));
		} catch (Exception ex) {
			logger.warn("index invalid params 003", ex);
			throw new KDBizException(new ErrorCode("invalid params", ResManager
					.loadKDString("加载维度名称属性发生错误。", "FAFCalcBaseService_0", "macc-faf-business")));
		}
	}

	private Set<Object> load(DataSet dataSet, String number) {
		
		// copy() keeps the caller's DataSet usable, since groupBy consumes its input. The group
		// yields distinct values.
		try (DataSet ds = dataSet.copy().groupBy(new String[] { number }).finish()) {
			Set<Object> set = new HashSet<>();
			Iterator<Row> iterator = ds.iterator();
			while (iterator.hasNext()) {
				Row d = iterator.next();
				set.add(d.get(0));
				// The loop stops once the set holds 48001 values. Any further ids get no name.
				if (set.size() > 48000) {
					break;
				}
			}
			return set;
		}
	}

	//Load the dimension name property
	protected Map<String, Map<Object, String>> loadDimensionNames(FAFIndex fasIndex) {
		try {

			HashMap<String, Map<Object, String>> result = new HashMap<>();
			//Fetching the dimensions and basedata used by the index
			Map<String, Object> mixParams = fasIndex.getMixParams();
			@SuppressWarnings("unchecked")
			Map<Long, Object[]> params = (Map<Long, Object[]>) FAFUtils.cast(mixParams.get("params"));
			if (params != null && params.size() > 0) {
				//Load the dimension
				Object[] pkvalus = params.keySet().toArray();
				Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkvalus,
						EntityMetadataCache.getDataEntityType("pa_dimension"));
				//Pre-loaded numbering enumeration
				Map<String, Map<Object, String>> enumDimMap = FAFIndexBusinessHelper.getEnumDimMap(dimensionMap);
				result.putAll(enumDimMap);

				//The dimension has utilized the basic data, and the IDs and names stored in it provide the data
				Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
				for (Map.Entry<Long, Object[]> entry : entries) {
					DynamicObject dimension = dimensionMap.get(entry.getKey());
					//The basic data used by the dimensions
					String basedata = FAFIndexBusinessHelper.getBasedataByDimension(dimension);
					if (basedata != null) {
						// A null filter means every row of the basedata is read, up to the row
						// cap.
						QFilter qFilter = null;
						if ("bos_org".equals(basedata)) {
							List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("15");
							qFilter = new QFilter("id", "in", allOrg);
						} 
						try (DataSet dataSet = QueryServiceHelper.queryDataSet("FASAlgoxBaseService_loadnames",
								basedata, "id,name", qFilter == null ? null : qFilter.toArray(), null, 49999)) {
							Map<Object, String> collect = StreamSupport
									.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.ORDERED),
											false)
									.collect(Collectors.toMap(row -> row.get("id"), row -> row.getString("name"),
											(o1, o2) -> o1));
							result.put(dimension.getString("number"), collect);
						}
					}
				}
			}
			return result;
		} catch (KDException | NoSuchPropertyException ex) {
			throw ex;
		} catch (Exception ex) {
			logger.warn("index invalid params 004", ex);
			throw new KDBizException(new ErrorCode("invalid params", ResManager
					.loadKDString("加载维度名称属性发生错误。", "FAFCalcBaseService_0", "macc-faf-business")));
		}
	}
}
