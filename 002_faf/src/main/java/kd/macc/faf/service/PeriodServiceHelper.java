/*
 * Creates, opens, closes and checks period lock-control records, one per analysis model,
 * organization and period, all stored in the pa_accperiodlock form. Opening and closing each read
 * the record from cache and run a count query that keeps periods in order. They then reload the
 * full record and save the new open flag. A successful close also back-fills records for earlier
 * periods that have none and schedules data fetching for them, deleting those records again if the
 * fetch reports an error. Batch checks serialize a PeriodCtrlResult to JSON, and the typed
 * wrappers parse it back. Creation methods skip duplicate org and period keys, drop periods that
 * fail the period filters, and reuse the ids of records that already exist.
 */
package kd.macc.faf.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.service.bean.PeriodCtrlResult;
import kd.macc.faf.service.bean.RecordItem;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * Stateless helper: every member is static and the class keeps nothing but constants, so each call
 * works only through the platform's data services.
 */
public class PeriodServiceHelper {
	private static final Log log = LogFactory.getLog(PeriodServiceHelper.class);
	/**
	 * Form of the lock-control records; every read, count, save and delete in this class targets
	 * it.
	 */
	private static final String FORMID_PERIOD_CTRL = "pa_accperiodlock";
	/**
	 * The two period forms handled here; for any other form id getNormalPeriod returns an empty
	 * list and validateSinglePeriod returns false.
	 */
	public static final String FORMID_ANALYSIS_PERIOD = "pa_analysisperiod";
	public static final String FORMID_BD_PERIOD = "bd_period";

	/**
	 * Field keys of the lock-control form, used both in filters and when setting values on new
	 * records.
	 */
	private static final String KEY_ANALYSIS_MODEL = "analysismodel";
	private static final String KEY_ANALYSIS_SYSTEM = "analysissystem";
	private static final String KEY_PERIOD_TYPE = "periodtype";
	private static final String KEY_ORG = "choseorg";
	private static final String KEY_PERIOD = "period";
	private static final String KEY_MODIFY_TIME = "modifytime";
	private static final String KEY_MODIFIER = "modifier";
	private static final String KEY_CREATE_TIME = "createtime";
	private static final String KEY_CREATOR = "creator";
	private static final String KEY_IS_OPEN = "isopen";
	private static final String KEY_START_DATE = "startdate";
	private static final String KEY_END_DATE = "enddate";

	/**
	 * The _id keys read the stored reference as a long without loading the referenced object.
	 */
	private static final String ANALYSIS_MODEL_ID = "analysismodel_id";
	private static final String ANALYSIS_SYSTEM_ID = "analysissystem_id";
	private static final String ORG_ID = "choseorg_id";
	private static final String PERIOD_ID = "period_id";

	/**
	 * 检查是否可以开启期间
	 * 
	 * @param pkId 期间管理记录Id
	 * @return 期间是否已经成功开启
	 */
	public static Boolean openPeriod(long pkId) {
		// The cached copy is used only to read the org, the model and the end date that the open
		// check needs.
		DynamicObject curObj =
				BusinessDataServiceHelper.loadSingleFromCache(pkId, FORMID_PERIOD_CTRL);
		if (curObj != null) {
			long orgId = curObj.getLong(ORG_ID);
			long analysisModelId = curObj.getLong(ANALYSIS_MODEL_ID);
			Date endDate = curObj.getDate(KEY_END_DATE);
			// Opening is refused while a closed record of the same model and org starts after this
			// record's end date. For example, a March record ending Mar 31 cannot be opened while
			// April, starting Apr 1, is still closed.
			boolean isCanOpenPeriod = canOpenPeriod(analysisModelId, orgId, endDate);
			if (isCanOpenPeriod) {
				// The save goes through a fresh full load, not through the cached copy read above.
				DynamicObject fullObj = BusinessDataServiceHelper.loadSingle(pkId, FORMID_PERIOD_CTRL);
				// 打开
				fullObj.set(KEY_IS_OPEN, true);
				fullObj.set(KEY_MODIFIER, RequestContext.get().getCurrUserId());
				fullObj.set(KEY_MODIFY_TIME, new Date());
				SaveServiceHelper.save(new DynamicObject[] {fullObj});
				return true;
			}
		}
		// False covers both a missing record and a refused open.
		return false;
	}

	/**
	 * 检查是否可以关闭期间看对应起始日期前是否存在开启状态，而且根据期间类型，不足期间补齐
	 * 
	 * @param pkId 期间管理记录Id
	 */
	public static Boolean closePeriod(long pkId) {
		// The ServiceResult only holds the answer, which stays false unless the close succeeds.
		ServiceResult<Boolean> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
		result.setData(false);
		DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, FORMID_PERIOD_CTRL);
		if (curObj != null) {
			long orgId = curObj.getLong(ORG_ID);
			long analysisModelId = curObj.getLong(ANALYSIS_MODEL_ID);
			long analysisSystemId = curObj.getLong(ANALYSIS_SYSTEM_ID);
			String periodFormId = curObj.getString(KEY_PERIOD_TYPE);
			Date startDate = curObj.getDate(KEY_START_DATE);
			// Closing is refused while an open record of the same model and org ends before this
			// start date. For example, April, starting Apr 1, cannot close while March, ending Mar
			// 31, is still open.
			boolean isCanClosePeriod = canClosePeriod(analysisModelId, orgId, startDate);
			if (isCanClosePeriod) {
				DynamicObject fullObj = BusinessDataServiceHelper.loadSingle(pkId, FORMID_PERIOD_CTRL);
				// 关闭
				fullObj.set(KEY_IS_OPEN, "0");
				fullObj.set(KEY_MODIFIER, RequestContext.get().getCurrUserId());
				fullObj.set(KEY_MODIFY_TIME, new Date());
				SaveServiceHelper.save(new DynamicObject[] {fullObj});
				// 如关闭成功，还需要处理补齐期间操作
				fixPeriod(analysisSystemId, analysisModelId, orgId, periodFormId, startDate);
				result.setData(true);
			}
		}
		return result.getData();
	}

	/***
	 * 使用缓存检查单个期间是否关闭
	 *
	 * @param analysisModelId 模型ID
	 * @param orgId 组织ID
	 * @param periodId 期间ID
	 */
	public static Boolean checkSingle(long analysisModelId, long orgId, long periodId) {
		ServiceResult<Boolean> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
		QFilter[] qFilters = new QFilter[3];
		qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
		qFilters[1] = new QFilter(KEY_ORG, "=", orgId);
		qFilters[2] = new QFilter(KEY_PERIOD, "=", periodId);
		// The lookup matches model, org and period only, not the period type.
		DynamicObject record =
				BusinessDataServiceHelper.loadSingleFromCache(FORMID_PERIOD_CTRL, qFilters);

		// 若无记录,则为开启
		if (record == null) {
			result.setData(true);
		} else {
			result.setData(record.getBoolean(KEY_IS_OPEN));
		}
		return result.getData();
	}

	/***
	 * 检查组织和期间的组合是否关闭
	 * 
	 * @param analysisModelId 分析模型id
	 * @param orgIds 组织id集合
	 * @param periodIds 期间id集合
	 * @param isCheckAfter 是否监测mlist中，已经关闭的自然期间
	 * @return 检测结果
	 */
	@SuppressWarnings("unchecked")
	public static Object batchCheckPeriod(long analysisModelId, List<Long> orgIds,
			List<Long> periodIds, boolean isCheckAfter) {
		log.info("MACC.FAF: 开始期间状态检测. Method: batchCheckPeriod");
		PeriodCtrlResult pr = new PeriodCtrlResult();
		pr.setAnalysisModelId(analysisModelId);

		// Empty input still returns a JSON result, with success false and a message, rather than
		// null.
		if (ObjectUtils.isEmpty(orgIds)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: orgIds is empty");
			pr.setSuccess(false);
			pr.setErrorMsg("orgIds is empty");
			return SerializationUtils.toJsonString(pr);
		}
		if (ObjectUtils.isEmpty(periodIds)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periodIds is empty");
			pr.setSuccess(false);
			pr.setErrorMsg("periodIds is empty");
			return SerializationUtils.toJsonString(pr);
		}

		// Matches any closed record in the cross product of the org and period lists, not only
		// given pairs.
		QFilter[] qFilters = new QFilter[4];
		qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
		qFilters[1] = new QFilter(KEY_ORG, "in", orgIds);
		qFilters[2] = new QFilter(KEY_PERIOD, "in", periodIds);
		qFilters[3] = new QFilter(KEY_IS_OPEN, "=", false);
		String selectProperties = "id, choseorg, period";
		DynamicObject[] closeRecords =
				BusinessDataServiceHelper.load(FORMID_PERIOD_CTRL, selectProperties, qFilters);
		log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录个数为：" + closeRecords.length);

		// 检查已经关闭的自然期间时，如果当前起始日期后存在异常关闭的期间时，也需要检测
		if (closeRecords.length == 0 && isCheckAfter) {
			Date firstDate = getFirstDate(analysisModelId, periodIds);
			if (firstDate != null) {
				List<QFilter> largeFilters = new ArrayList<>();
				largeFilters.add(new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId));
				largeFilters.add(new QFilter(KEY_ORG, "in", orgIds));
				largeFilters.add(new QFilter(KEY_IS_OPEN, "=", false));
				largeFilters.add(new QFilter(KEY_START_DATE, ">=", firstDate));
				closeRecords = BusinessDataServiceHelper.load(FORMID_PERIOD_CTRL, selectProperties,
						largeFilters.toArray(new QFilter[0]));
			}
		}

		// Success is set false only here; each closed record becomes an item carrying its org, its
		// period and a false open status.
		if (closeRecords.length > 0) {
			log.info("MACC.FAF: 存在需要关闭的期间，数量为：" + closeRecords.length);
			pr.setSuccess(false);
			for (DynamicObject obj : closeRecords) {
				Object id = obj.getPkValue();
				RecordItem resultItem = new RecordItem();
				resultItem.setId(id);
				resultItem.setOrgId(obj.getLong(ORG_ID));
				resultItem.setPeriodId(obj.getLong(PERIOD_ID));
				resultItem.setOpenStatus(false);
				pr.getCloseItems().add(resultItem);
			}
		}
		// The JSON string is returned in every case, whether or not closed records were found.
		String result = SerializationUtils.toJsonString(pr);
		log.info("MACC.FAF: batchCheckPeriod，检测结果为：" + result);
		return result;
	}

	/***
	 * 检测组织，期间数据包是否关闭
	 * 
	 * @param analysisModelId 分析模型id
	 * @param orgIds 组织id集合
	 * @param periodIds 期间id集合
	 * @param isCheckAfter 是否监测mlist中，已经关闭的自然期间
	 */
	public static Boolean checkPeriodOrgList(long analysisModelId, List<Long> orgIds,
			List<Long> periodIds, boolean isCheckAfter) {
		log.info("MACC.FAF: 开始期间状态检测. Method: checkPeriodOrgList");

		// Empty periods return false without a query; empty orgs reach batchCheckPeriod, which
		// also yields success false.
		if (ObjectUtils.isEmpty(periodIds)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periodIds is empty");
			return false;
		}

		// The result comes back as JSON text and is parsed again to read the success flag.
		Object obj = batchCheckPeriod(analysisModelId, orgIds, periodIds, isCheckAfter);
		if (obj != null) {
			PeriodCtrlResult pr =
					(PeriodCtrlResult) SerializationUtils.fromJsonString(obj.toString(), PeriodCtrlResult.class);
			return pr.isSuccess();
		}
		log.error("MACC.FAF:checkPeriodOrgList返回空值");
		return false;
	}

	/***
	 * 检查组织和期间的组合是否关闭
	 * 
	 * @param analysisModelId 分析模型id
	 * @param listMap 组织－期间对
	 * @param isCheckAfter 是否监测mlist中，已经关闭的自然期间
	 */
	public static Object batchCheckPeriodByPair(long analysisModelId, List<Map<Long, Long>> listMap,
			boolean isCheckAfter) {
		log.info("MACC.FAF: 开始期间状态检测. Method: batchCheckPeriodByPair");
		// Unlike batchCheckPeriod, empty input yields null here rather than a JSON failure.
		if (ObjectUtils.isEmpty(listMap)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: listMap is empty");
			return null;
		}

		Objects.requireNonNull(listMap);
		ServiceResult<Object> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);

		PeriodCtrlResult pr = new PeriodCtrlResult();
		pr.setAnalysisModelId(analysisModelId);
		// 构造filter
		QFilter orgAndPeriod = null;
		// Each map contributes only its first entry, with the org as key and the period as value.
		// The pairs are OR-ed onto the first pair's filter, so {1:10},{2:20} gives (org 1 and
		// period 10) or (org 2 and period 20).
		for (Map<Long, Long> mp : listMap) {
			Map.Entry<Long, Long> pair = mp.entrySet().stream().findFirst().get();
			QFilter q = new QFilter(KEY_ORG, "=", pair.getKey());
			q.and(KEY_PERIOD, "=", pair.getValue());
			if (orgAndPeriod == null) {
				orgAndPeriod = q;
			} else {
				orgAndPeriod.or(q);
			}
		}

		QFilter[] qFilters = new QFilter[3];
		qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
		qFilters[1] = new QFilter(KEY_IS_OPEN, "=", false);
		qFilters[2] = orgAndPeriod;
		String selectProperties = "id, choseorg, period";
		DynamicObject[] closeRecords =
				BusinessDataServiceHelper.load(FORMID_PERIOD_CTRL, selectProperties, qFilters);
		log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录个数为：" + closeRecords.length);

		// 检查自然期间已经关闭时，如果当前起始日期后存在异常关闭的期间时，也需要检测
		if (closeRecords.length <= 0 && isCheckAfter) {
			// The fallback flattens the pairs into distinct org and period lists, so the wider
			// query no longer keeps them paired.
			List<Long> orgIds = listMap.stream().map(p -> p.keySet().stream().findAny().get())
					.distinct().collect(Collectors.toList());
			List<Long> periods = listMap.stream().map(p -> p.values().stream().findAny().get())
					.distinct().collect(Collectors.toList());

			Date firstDate = getFirstDate(analysisModelId, periods);
			if (firstDate != null) {
				List<QFilter> largeFilters = new ArrayList<>();
				largeFilters.add(new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId));
				largeFilters.add(new QFilter(KEY_ORG, "in", orgIds));
				largeFilters.add(new QFilter(KEY_IS_OPEN, "=", false));
				largeFilters.add(new QFilter(KEY_START_DATE, ">=", firstDate));
				closeRecords = BusinessDataServiceHelper.load(FORMID_PERIOD_CTRL, selectProperties,
						largeFilters.toArray(new QFilter[0]));
			}
		}

		if (closeRecords.length > 0) {
			pr.setSuccess(false);
			for (DynamicObject obj : closeRecords) {
				RecordItem resultItem = new RecordItem();
				resultItem.setId(obj.getPkValue());
				resultItem.setOrgId(obj.getLong(ORG_ID));
				resultItem.setPeriodId(obj.getLong(PERIOD_ID));
				resultItem.setOpenStatus(false);
				pr.getCloseItems().add(resultItem);
			}
		}
		// The JSON form of the result is returned, and checkPeriodOrgTuple parses it back.
		result.setData(SerializationUtils.toJsonString(pr));
		log.info("MACC.FAF: batchCheckPeriodByPair，检测结果为：" + result.getData());
		return result.getData();
	}

	/***
	 * 创建单条期间锁定控制记录
	 * 
	 * @param analysisSystemId 系统id
	 * @param analysisModelId 分析模型id
	 * @param orgId 组织id
	 * @param periodId 期间id
	 * @param periodFormId 期间form
	 */
	public static Object createCtrlRecord(long analysisSystemId, long analysisModelId, long orgId,
			long periodId, String periodFormId) {
		log.info("MACC.FAF: 创建期间管理记录. Method: createCtrlRecord");

		// Returns null at once when periodFormId is empty, before any lookup is made.
		if (ObjectUtils.isEmpty(periodFormId)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periodFormId is empty");
			return null;
		}

		ServiceResult<Object> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);

		QFilter[] qFilters = new QFilter[3];
		qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
		qFilters[1] = new QFilter(KEY_ORG, "=", orgId);
		qFilters[2] = new QFilter(KEY_PERIOD, "=", periodId);
		// An existing record for the model, org and period is reused, and its primary key is
		// returned instead of creating a new one.
		DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(FORMID_PERIOD_CTRL,
				qFilters);

		// 检查是否存在, 若不存在则创建新数据
		if (curObj == null) {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType(FORMID_PERIOD_CTRL);
			// buildNewRecord returns null when the period cannot be loaded from its form, in which
			// case nothing is saved and null is returned.
			DynamicObject dynaObj = buildNewRecord(analysisSystemId, analysisModelId, orgId, periodId,
					periodFormId, "1");
			if (dynaObj != null) {
				// Only one object is saved, so the first returned key is its id.
				Object[] pk = SaveServiceHelper.save(dt, new DynamicObject[] {dynaObj});
				result.setData(pk[0]);
			}
		} else {
			result.setData(curObj.getPkValue());
		}
		return result.getData();
	}

	/***
	 * 批量创建期间锁定控制记录
	 * 
	 * @param analysisSystemId 系统id
	 * @param analysisModelId 分析模型id
	 * @param listPair 组织和期间的集合对
	 * @param periodFormId 期间form
	 */
	public static Object[] batchCreateCtrlRecord(long analysisSystemId, long analysisModelId,
			List<Map<Long, Long>> listPair, String periodFormId) {
		// Same as the five-argument form with status "1".
		return batchCreateCtrlRecord(analysisSystemId, analysisModelId, listPair, periodFormId, "1");
	}

	/***
	 * 批量创建期间锁定控制记录
	 *
	 * @param analysisSystemId 系统id
	 * @param analysisModelId 分析模型id
	 * @param listPair 组织和期间的集合对
	 * @param periodFormId 期间form
	 */
	public static Object[] batchCreateCtrlRecord(long analysisSystemId, long analysisModelId,
			List<Map<Long, Long>> listPair, String periodFormId, String status) {
		log.info("MACC.FAF: 批量创建期间管理记录. Method: batchCreateCtrlRecord");

		// Each empty argument returns null before any query.
		if (ObjectUtils.isEmpty(listPair)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: listPair is empty");
			return null;
		}

		if (ObjectUtils.isEmpty(status)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: status is empty");
			return null;
		}

		if (ObjectUtils.isEmpty(periodFormId)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periodFormId is empty");
			return null;
		}

		ServiceResult<Object[]> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);

		// 检查是否存在, 若不存在则创建新数据
		List<String> keyValue = new ArrayList<>(listPair.size());
		ArrayList<Object> ids = new ArrayList<>(100);
		List<DynamicObject> objs = new ArrayList<>(100);
		for (Map<Long, Long> mp : listPair) {
			Map.Entry<Long, Long> pair = mp.entrySet().stream().findFirst().get();
			Long orgId = pair.getKey();
			Long periodId = pair.getValue();

			if (keyValue.contains(orgId + "_" + periodId)) {
				continue;
			} else {
				keyValue.add(orgId + "_" + periodId);
			}

			// 期间不符合, 继续
			if (!validateSinglePeriod(analysisModelId, periodId, periodFormId)) {
				log.info("期间管理: 期间ID不符合-" + periodFormId + "-" + periodId);
				continue;
			}

			QFilter[] qFilters = new QFilter[4];
			qFilters[0] = new QFilter(KEY_ORG, "=", orgId);
			qFilters[1] = new QFilter(KEY_PERIOD, "=", periodId);
			qFilters[2] = new QFilter(KEY_PERIOD_TYPE, "=", periodFormId);
			qFilters[3] = new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
			// This lookup also matches the period type, unlike the one in createCtrlRecord.
			DynamicObject existRecord =
					BusinessDataServiceHelper.loadSingleFromCache(FORMID_PERIOD_CTRL, qFilters);

			// 已存在
			if (null != existRecord) {
				// Ids of existing records are added as they are found, while new ids are appended
				// after the save, so the result is not in input order.
				ids.add(existRecord.getPkValue());
			} else {
				DynamicObject newObject = buildNewRecord(analysisSystemId, analysisModelId, orgId, periodId,
						periodFormId, status);
				if (newObject != null) {
					objs.add(newObject);
				}
			}
		}

		if (!objs.isEmpty()) {
			DynamicObject[] arr = objs.toArray(new DynamicObject[0]);
			Object[] newIDs = SaveServiceHelper.save(arr);
			ids.addAll(Arrays.asList(newIDs));
		}

		Object[] dataArr = ids.toArray(new Object[0]);
		result.setData(dataArr);
		return result.getData();
	}

	/***
	 * 批量获取期间锁定控制记录状态
	 * 
	 * @param analysisModelId 分析模型id
	 * @param listMap 组织和期间的集合对
	 * @param isCheckAfter 是否监测mlist中，已经关闭的自然期间
	 */
	public static PeriodCtrlResult checkPeriodOrgTuple(long analysisModelId,
			List<Map<Long, Long>> listMap, boolean isCheckAfter) {
		log.info("MACC.FAF: 检测期间管理记录是否为关闭状态. Method: checkPeriodOrgTuple");
		// Returns null both for empty input and when the pair check returns null.
		if (ObjectUtils.isEmpty(listMap)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: listMap is empty");
			return null;
		}

		Object obj = batchCheckPeriodByPair(analysisModelId, listMap, isCheckAfter);

		PeriodCtrlResult data = null;
		if (obj != null) {
			data = (PeriodCtrlResult) SerializationUtils.fromJsonString(obj.toString(),
					PeriodCtrlResult.class);
		}
		return data;
	}

	/***
	 * 批量创建期间锁定控制记录
	 * 
	 * @param analysisSystemId 系统id
	 * @param analysisModelId 分析模型id
	 * @param orgIds 组织id集合
	 * @param periodIds 期间id集合
	 * @param periodFormId 期间form
	 * @return 创建成功的期间管理记录id数组
	 */
	public static Object[] batchCreateCtrlRecord(long analysisSystemId, long analysisModelId,
			List<Long> orgIds, List<Long> periodIds, String periodFormId) {
		log.info("MACC.FAF: 批量创建期间管理记录. Method: batchCreateCtrlRecord");

		// Each empty argument returns null before any query.
		if (ObjectUtils.isEmpty(orgIds)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: org is empty");
			return null;
		}

		if (ObjectUtils.isEmpty(periodIds)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periods is empty");
			return null;
		}

		if (ObjectUtils.isEmpty(periodFormId)) {
			log.info("ACC.FAF: Method: batchCreateCtrlRecord, Args: periodFormId is empty");
			return null;
		}

		Object[] ids = null;
		ServiceResult<Object[]> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);

		// For analysis periods only the leaf condition is applied here, with no adjusting-period
		// filter; a null return is given when nothing passes.
		List<Object> filterPeriodIds = getNormalPeriod(analysisModelId, periodIds, periodFormId);

		if (filterPeriodIds.isEmpty()) {
			log.info("期间管理服务: 所有期间都不符合。");
			return null;
		}

		// 检查是否存在, 若不存在则创建新数据
		List<String> keyValue = new ArrayList<>(orgIds.size());
		// One bulk query loads every existing record across the cross product of orgs and filtered
		// periods.
		QFilter[] qFilters = new QFilter[4];
		qFilters[0] = new QFilter(KEY_ORG, "in", orgIds);
		qFilters[1] = new QFilter(KEY_PERIOD, "in", filterPeriodIds);
		qFilters[2] = new QFilter(KEY_PERIOD_TYPE, "=", periodFormId);
		qFilters[3] = new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
		String selectProperties = "id, choseorg, period";
		DynamicObject[] existRecords =
				BusinessDataServiceHelper.load(FORMID_PERIOD_CTRL, selectProperties, qFilters);

		List<DynamicObject> objs = new ArrayList<>();
		for (Long orgId : orgIds) {
			for (Object periodId : filterPeriodIds) {
				// Skips a combination already handled, which happens when orgIds holds duplicates.
				if (keyValue.contains(orgId + "_" + periodId)) {
					continue;
				} else {
					keyValue.add(orgId + "_" + periodId);
				}

				// A combination counts as existing when a loaded record has the same org and
				// period.
				boolean present = Arrays.stream(existRecords).anyMatch(
						o -> orgId.equals(o.getLong(ORG_ID)) && periodId.equals(o.getLong(PERIOD_ID)));
				if (!present) {
					DynamicObject newObject = buildNewRecord(analysisSystemId, analysisModelId, orgId, periodId,
							periodFormId, "1");
					if (newObject != null) {
						objs.add(newObject);
					}
				}
			}
		}

		// The save runs even when the list is empty, and only newly created ids are returned, not
		// those of existing records.
		DynamicObject[] arr = objs.toArray(new DynamicObject[0]);
		ids = SaveServiceHelper.save(arr);
		result.setData(ids);
		log.info("MACC.FAF: 完成批量创建期间管理记录. Method: batchCreateCtrlRecord， size-" + ids.length);

		return result.getData();
	}

	/***
	 * 过滤掉非自然月的期间
	 */
	private static List<Object> getNormalPeriod(Object modelId, List<Long> periodIds,
			String periodFormId) {
		log.info("MACC.FAF: 过滤期间内非自然月的期间. Method: getNormalPeriod");

		QFilter[] qFilters = new QFilter[2];
		QFilter filter = null;
		// Analysis periods must be leaves; bd_period entries must belong to the model's period
		// type.
		if (FORMID_ANALYSIS_PERIOD.equals(periodFormId)) {
			filter = new QFilter("isleaf", "=", true);
		} else if (FORMID_BD_PERIOD.equals(periodFormId)) {
			String f1 = "id, periodtype";
			DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(modelId,
					"pa_analysismodel", f1);
			DynamicObject periodTypeObj = curObj.getDynamicObject("periodtype");
			if (null != periodTypeObj) {
				filter = new QFilter("periodtype", "=", periodTypeObj.getPkValue());
			}
		} else {
			return new ArrayList<>();
		}
		qFilters[0] = filter;
		qFilters[1] = new QFilter("id", "in", periodIds);
		// Returns the primary keys of the given periods that pass the filter, with an empty order
		// and a limit of -1.
		return QueryServiceHelper.queryPrimaryKeys(periodFormId, qFilters, "", -1);
	}

	/**
	 * 校验期间是否符合要求：符合条件的是自然月，非调整期
	 */
	private static boolean validateSinglePeriod(Object modelId, Object periodId,
			String periodFormId) {
		log.info("MACC.FAF: 校验期间是否符合要求. Method: validateSinglePeriod");

		QFilter[] qFilters = new QFilter[2];
		QFilter filter = null;
		// Stricter than getNormalPeriod: adjusting periods are excluded as well.
		if (FORMID_ANALYSIS_PERIOD.equals(periodFormId)) {
			filter = new QFilter("isleaf", "=", true);
			filter.and("isadjust", "=", false);
		} else if (FORMID_BD_PERIOD.equals(periodFormId)) {
			String f1 = "id, periodtype";
			DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(modelId,
					"pa_analysismodel", f1);
			DynamicObject periodTypeObj = curObj.getDynamicObject("periodtype");
			if (null != periodTypeObj) {
				filter = new QFilter("periodtype", "=", periodTypeObj.getPkValue());
				filter.and("isadjustperiod", "=", false);
			}
		} else {
			return false;
		}
		qFilters[0] = filter;
		qFilters[1] = new QFilter("id", "=", periodId);
		// True when the one period id passes the filter.
		return QueryServiceHelper.exists(periodFormId, qFilters);
	}

	/**
	 * True when no closed record of this model and org starts after the given end date; it backs
	 * openPeriod.
	 */
	private static boolean canOpenPeriod(long analysisModelId, long orgId, Date endDate) {
		ORM orm = ORM.create();

		QFilter[] qFilters = new QFilter[5];
		qFilters[0]= new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
		qFilters[1]= new QFilter(KEY_IS_OPEN, "=", false);
		qFilters[2]= new QFilter(KEY_ORG, "=", orgId);
		qFilters[4]= new QFilter(KEY_START_DATE, ">", endDate);

		int count = orm.count(PeriodServiceHelper.class.getName() + ".canOpenPeriod", FORMID_PERIOD_CTRL,
				qFilters);
		if (count > 0) {
			return false;
		}
		return true;
	}

	/**
	 * True when no open record of this model and org ends before the given start date; it backs
	 * closePeriod.
	 */
	private static boolean canClosePeriod(long analysisModelId, long orgId, Date startDate) {
		ORM orm = ORM.create();
		
		QFilter[] qFilters = new QFilter[4];
		qFilters[0]= new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
		qFilters[1]= new QFilter(KEY_IS_OPEN, "=", true);
		qFilters[2]= new QFilter(KEY_ORG, "=", orgId);
		qFilters[3]= new QFilter(KEY_END_DATE, "<", startDate);

		int count = orm.count(PeriodServiceHelper.class.getName() + ".canClosePeriod", FORMID_PERIOD_CTRL,
				qFilters);
		if (count > 0) {
			return false;
		}
		return true;
	}

	/**
	 * 补齐期间
	 * 
	 * @param analysisSystemId 系统id
	 * @param analysisModelId 分析模型id
	 * @param orgId 组织id
	 * @param periodFormId 期间form
	 * @param currentStartDate 当前关闭期间起始日期
	 */
	private static void fixPeriod(long analysisSystemId, long analysisModelId, long orgId,
			String periodFormId, Date currentStartDate) {
		log.info("MACC.FAF: 补齐期间. Method: fixPeriod");

		// 查找目前模型和组织下最靠前的期间
		Date startDate = null;

		// Finds the earliest start date among this model's and org's records of the given period
		// type, using a min aggregation that yields one row.
		QFilter[] qFilters0 = new QFilter[3];
		qFilters0[0]= new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
		qFilters0[1]= new QFilter(KEY_ORG, "=", orgId);
		qFilters0[2]= new QFilter(KEY_PERIOD_TYPE, "=", periodFormId);
		try (DataSet ds = QueryServiceHelper.queryDataSet(PeriodServiceHelper.class.getName() + ".fixPeriod",
				FORMID_PERIOD_CTRL, "startdate", qFilters0, "")) {
			GroupbyDataSet gpds = ds.groupBy().min("startdate");
			DataSet finish = gpds.finish();
			while (finish.hasNext()) {
				Row next = finish.next();
				startDate = next.getDate("startdate");
			}
		}

		// With no records for this model, org and type there is nothing to back-fill from.
		if (startDate == null) {
			log.error("MACC.FAF: 补充缺失期间锁定控制记录时, 起始日期为空");
			return;
		}

		// 最早的期间不早于当前关闭的期间
		if (startDate.compareTo(currentStartDate) >= 0) {
			log.info("MACC.FAF: 不需要补数据");
			return;
		}

		// Selects periods that end strictly after the earliest start and before the closed
		// period's start. For example, with the earliest record starting Jan 1 and April being
		// closed, the periods ending Jan 31, Feb 28 and Mar 31 qualify.
		QFilter[] qFilters = new QFilter[3];
		qFilters[0] = new QFilter(KEY_END_DATE, ">", startDate);
		qFilters[1] = new QFilter(KEY_END_DATE, "<", currentStartDate);

		QFilter otherFilter = null;
		if (FORMID_ANALYSIS_PERIOD.equals(periodFormId)) {
			otherFilter = new QFilter("isleaf", "=", true);
			otherFilter.and("isadjust", "=", false);
		} else {
			String f1 = "id, periodtype";
			DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
					"pa_analysismodel", f1);
			DynamicObject periodTypeObj = curObj.getDynamicObject("periodtype");
			if (null != periodTypeObj) {
				otherFilter = new QFilter("periodtype", "=", periodTypeObj.getPkValue());
				otherFilter.and("isadjustperiod", "=", false);
			}
		}
		qFilters[2] = otherFilter;
		String selectProperties = "id, enddate";
		// The map is keyed by period id, which is compared below with the periods that already
		// have records.
		Map<Object, DynamicObject> periodMaps =
				BusinessDataServiceHelper.loadFromCache(periodFormId, selectProperties, qFilters, "enddate asc");

		// 没有任何期间直接返回
		if (periodMaps.isEmpty()) {
			return;
		}

		QFilter[] existFilters = new QFilter[2];
		existFilters[0]= new QFilter(KEY_ANALYSIS_MODEL, "=", analysisModelId);
		existFilters[1]= new QFilter(KEY_ORG, "=", orgId);
		String selectProp = "id, enddate, period, isopen";
		// These existing records cover every period type of the model and org, sorted by end date
		// so the last closed one can be found.
		DynamicObject[] existRecords =
				BusinessDataServiceHelper.load(FORMID_PERIOD_CTRL, selectProp, existFilters, "enddate asc");
		Set<Long> existPeriodIds =
				Arrays.stream(existRecords).map(p -> p.getLong(PERIOD_ID)).collect(Collectors.toSet());
		// 差集
		Set<Long> missPeriod = new HashSet<>(periodMaps.size());
		List<DynamicObject> missObjs = new ArrayList<>(8);
		// Each period without a record gets a new record with status "0", the same value
		// closePeriod stores when it closes a period.
		for (Object id : periodMaps.keySet()) {
			Long lid = Long.valueOf(String.valueOf(id));
			if (existPeriodIds.contains(lid)) {
				continue;
			}
			missPeriod.add(lid);
			DynamicObject newObj =
					buildNewRecord(analysisSystemId, analysisModelId, orgId, id, periodFormId, "0");
			if (newObj != null) {
				missObjs.add(newObj);
			}
		}
		log.info("MACC.FAF: 确实期间ID为: " + StringUtils.join(new Object[] {',', missPeriod}));

		if (!missObjs.isEmpty()) {
			DynamicObject[] arr = missObjs.toArray(new DynamicObject[0]);
			Object[] ids = SaveServiceHelper.save(arr);
			if (ObjectUtils.isEmpty(ids)) {
				log.info("MACC.FAF:  创建缺失期间ID失败 ");
			} else {
				// Takes the last closed existing record by end date, which includes the one just
				// closed, so the fetch also covers it.
				Long lastPeriod = Arrays.stream(existRecords).filter(p -> !p.getBoolean(KEY_IS_OPEN))
						.reduce((a, b) -> b).get().getLong(PERIOD_ID);
				missPeriod.add(lastPeriod);

				// 如果创建期间成功，则从缺失的期间到最后一个关闭的期间(开启不动)全部创建取数任务
				Set<Long> orgSet = Stream.of(orgId).collect(Collectors.toSet());
				log.info("MACC.FAF: 调用FAFFetchDataScheduleServiceHelper,开始补数据");
				
				// Schedules data fetching for the org over the missing periods plus the last
				// closed one. On error the listener deletes the records just created, logs any
				// failure of that delete, and returns false.
				FAFFetchDataScheduleServiceHelper.createCal(analysisModelId, orgSet, periodFormId, missPeriod, new IExceptionListener() {
					
					@Override
					public boolean onError(Throwable ex) {
						log.info("MACC.FAF: 补数据出现异常-onError, 删除掉已创建的期间管理记录, ids:  " + StringUtils
								.join(new Serializable[] {',', ids}));
						IDataEntityType dt = EntityMetadataCache.getDataEntityType(FORMID_PERIOD_CTRL);
						try {
							DeleteServiceHelper.delete(dt, ids);
						} catch (Exception e) {
							log.info("MACC.FAF: 补数据出现异常-onError, 删除记录出现异常, message： " + e.getMessage());
						}
						return false;
					}
				});
			}
		}
	}

	/***
	 * 构建新的期间锁定控制记录对象
	 *
	 * @param analysisSystemId 系统id
	 * @param analysisModelId 分析模型id
	 * @param orgId 组织id
	 * @param periodId 期间id
	 * @param periodFormId 期间form
	 */
	private static DynamicObject buildNewRecord(long analysisSystemId, Object analysisModelId,
			long orgId, Object periodId, String periodFormId, String openStatus) {
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(FORMID_PERIOD_CTRL);
		DynamicObject dynaObj = new DynamicObject(dt);
		// The new id also serves as the masterid, and the current time in milliseconds supplies
		// both number and name.
		long id = DB.genLongId(dt.getAlias());
		long timeMill = System.currentTimeMillis();
		dynaObj.set("id", id);
		dynaObj.set("number", timeMill);
		dynaObj.set("name", String.format(
				ResManager.loadKDString("%s", "PeriodServiceHelper_1", "macc-faf-business", new Object[0]),
				timeMill));
		dynaObj.set("status", "C");
		dynaObj.set("masterid", id);
		dynaObj.set(KEY_ORG, orgId);
		dynaObj.set(KEY_ANALYSIS_SYSTEM, analysisSystemId);
		dynaObj.set(KEY_ANALYSIS_MODEL, analysisModelId);
		dynaObj.set(KEY_PERIOD_TYPE, periodFormId);
		dynaObj.set(KEY_PERIOD, periodId);
		StringBuilder sb = new StringBuilder();
		// Analysis periods store their start in startdate, while other period forms use begindate.
		String beginDateFiled = FORMID_ANALYSIS_PERIOD.equals(periodFormId) ? "startdate" : "begindate";
		sb.append("id").append(",").append(beginDateFiled).append(",").append("enddate");
		DynamicObject periodObj =
				BusinessDataServiceHelper.loadSingleFromCache(periodId, periodFormId, sb.toString());
		// Null is returned when the period does not exist in its form, and every caller skips such
		// periods.
		if (null == periodObj) {
			return null;
		}
		dynaObj.set(KEY_START_DATE, periodObj.getDate(beginDateFiled));
		dynaObj.set(KEY_END_DATE, periodObj.getDate("enddate"));
		dynaObj.set(KEY_MODIFY_TIME, new Date());
		dynaObj.set(KEY_MODIFIER, RequestContext.get().getCurrUserId());
		dynaObj.set(KEY_CREATE_TIME, new Date());
		dynaObj.set(KEY_CREATOR, RequestContext.get().getCurrUserId());
		// The status string goes straight into the open flag.
		dynaObj.set(KEY_IS_OPEN, openStatus);
		return dynaObj;
	}

	/**
	 * 获取关闭期间中最早的期间起始日期
	 * 
	 * @param analysisModelId 模型id
	 * @param periodIds 关闭的期间ID
	 * @return 最早的期间起始日期
	 */
	private static Date getFirstDate(long analysisModelId, List<Long> periodIds) {
		Date firstDate = null;
		// The period form is taken from the model's period dimension, not from any caller
		// argument.
		String periodFormId = getPeriodFormId(analysisModelId);
		// 过滤掉非自然月中期间
		List<Object> filterObjs = getNormalPeriod(analysisModelId, periodIds, periodFormId);

		if (!filterObjs.isEmpty()) {
			String beginDateFiled =
					FORMID_ANALYSIS_PERIOD.equals(periodFormId) ? "startdate" : "begindate";
			StringBuilder sb = new StringBuilder();
			sb.append("id").append(",").append(beginDateFiled);
			QFilter[] filters = new QFilter[1];
			filters[0] = new QFilter("id", "in", filterObjs);
			String algoKey = "kd.macc.faf.service.PeriodServiceHelper.getFirstDate";
			try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, periodFormId, sb.toString(),
					filters, "", -1)) {
				// Keeps the smallest non-null start date; rows without a date are skipped.
				for (Row row : ds) {
					Date currDate = row.getDate(beginDateFiled);
					if (currDate == null) {
						continue;
					}
					if (firstDate == null) {
						firstDate = currDate;
					} else if (currDate.before(firstDate)) {
						firstDate = currDate;
					}
				}
			}
		} else {
			log.info("MACC.FAF: 没有合适的期间, 期间formid: " + periodFormId);
		}
		if (firstDate != null) {
			log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录的最早起始时间为：" + firstDate);
		} else {
			log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录的最早起始时间为空.");
		}
		return firstDate;
	}

	/**
	 * 获取期间formId
	 */
	private static String getPeriodFormId(long analysisModelId) {
		String periodFormId = "";
		// Loads the model without the cache, for its period dimension.
		DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");

		FAFAnalysisModelModel modelModel = new FAFAnalysisModelModel();
		// A load failure is only logged, and the period dimension is read afterwards regardless.
		try {
			modelModel.loadFromDynamicObject(modelObj, true);
		} catch (Exception ex) {
			log.info("MACC.FAF: getPeriodFormId, loadFromDynamicObject--- " + ex.getMessage());
		}

		// PERIOD maps to analysis periods and DATABASE to bd_period. Any other type leaves the id
		// empty, which makes getNormalPeriod return nothing, so getFirstDate returns null.
		if (modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.PERIOD) {
			// 自然期间
			periodFormId = FORMID_ANALYSIS_PERIOD;
		} else if (modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.DATABASE) {
			// 期间管理数据表
			periodFormId = FORMID_BD_PERIOD;
		} else {
			// 暂不支持该类型
			log.info("MACC.FAF: getPeriodFormId, 期间类型不正确-" + modelModel.getPeriodDim().getDataType());
		}
		log.info("MACC.FAF: getPeriodFormId, 期间类型-" + periodFormId);
		return periodFormId;
	}
}
