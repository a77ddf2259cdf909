/*
 * Holds a join-table get-value configuration as raw entry data. Field names sit in rowMetaMap and
 * rows in datasMap, each keyed by entry name (entryentitydimension, entryentitymeasure,
 * entryentityfilter). From this data it derives the dimension and measure lists, the result row
 * meta, per-bill select fields aliased bill_field, per-bill query settings and the join relation
 * parsed from JSON. paramPeriod0 or paramPeriod_1_2 store period QFilters per bill, and
 * buildJoinTableQueryMap attaches them. Because that map is cached on first call, the period
 * methods must run before it.
 */
package kd.macc.faf.bservice.getv.join;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.MatchParam;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.getv.GetVDimension;
import kd.macc.faf.designer.getv.GetVMeasure;
import kd.macc.faf.fas.dto.FAFDateRange;

public class JoinTableDTO implements Serializable {

	private static final long serialVersionUID = -3714759295237192894L;

	/**
	 * Period filters keyed by the period mapping's bill id string. They are filled by
	 * paramsPeriodScope and read once by buildJoinTableQueryMap.
	 */
	private final Map<String, List<QFilter>> qfilterMap = new HashMap<>();

	private List<Object> sourcebill;

	// 单据和表的关联关系
	private String jointablerelation;

	// 连接关系的结果
	private String jointablerelationv;

	// 每个基础页面字段结构
	private Map<String, String[]> rowMetaMap = new LinkedHashMap<>();

	// 每个基础页面的数据内容
	private Map<String, List<Object[]>> datasMap = new LinkedHashMap<>();

	// 维度字段
	private List<GetVDimension> dimensions;

	// 度量字段
	private  List<GetVMeasure> measures;

	// 每个结构对应的的查询条件
	private Map<String, JoinTableQuery> queryMap;

	/**
	 * For each bill, the set of "field as bill_field" select expressions; the set collapses
	 * repeated fields.
	 */
	private Map<String, Set<String>> selectFieldsMap;

	// 关系
	private JoinTableRelation relation;

	public Map<String, String[]> getRowMetaMap() {
		return rowMetaMap;
	}

	public void setRowMetaMap(Map<String, String[]> rowMetaMap) {
		this.rowMetaMap = rowMetaMap;
	}

	public Map<String, List<Object[]>> getDatasMap() {
		return datasMap;
	}

	public void setDatasMap(Map<String, List<Object[]>> datasMap) {
		this.datasMap = datasMap;
	}

	/**
	 * Created empty on first read so callers can add to it without a null check.
	 */
	public List<Object> getSourcebill() {
		if (sourcebill == null) {
			sourcebill = new ArrayList<>();
		}
		return sourcebill;
	}

	public void setSourcebill(List<Object> sourcebill) {
		this.sourcebill = sourcebill;
	}

	public String getJointablerelation() {
		return jointablerelation;
	}

	public void setJointablerelation(String jointablerelation) {
		this.jointablerelation = jointablerelation;
	}

	public String getJointablerelationv() {
		return jointablerelationv;
	}

	/**
	 * Supplies the period dimension pk, the start and end periods and the match scope; every
	 * period method needs it set.
	 */
	private MatchParam periodMatchParam;

	public MatchParam getPeriodMatchParam() {
		return periodMatchParam;
	}

	public void setPeriodMatchParam(MatchParam periodMatchParam) {
		this.periodMatchParam = periodMatchParam;
	}

	private Object execPeriodPkvalue;

	/**
	 * @return 执行期间
	 */
	public Object getExecPeriodPkvalue() {
		return execPeriodPkvalue;
	}

	public void setExecPeriodPkvalue(Object execPeriodPkvalue) {
		this.execPeriodPkvalue = execPeriodPkvalue;
	}

	public void setJointablerelationv(String jointablerelationv) {
		this.jointablerelationv = jointablerelationv;
	}

	/**
	 * A blank JSON yields a fresh empty relation that is not cached, so a later
	 * setJointablerelationv still takes effect. Once JSON is parsed, that result is kept even if
	 * the string changes.
	 */
	public JoinTableRelation buildJoinTableRelation() {
		if (relation == null) {
			if (!StringUtils.isNotBlank(jointablerelationv)) {
				return new JoinTableRelation();
			}
			relation = SerializationUtils.fromJsonString(jointablerelationv, JoinTableRelation.class);
		}
		return relation;
	}

	/**
	 * Linear scan of the entry's field names. The entry must exist in rowMetaMap, and callers
	 * index rows with the result unchecked, so the field must exist too.
	 */
	private int findFieldIndex(String entryEntity, String fieldKey) {
		String[] rowmetastr = getRowMetaMap().get(entryEntity);
		for (int i = 0; i < rowmetastr.length; i++) {
			if (Objects.equals(fieldKey, rowmetastr[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 读取期间维度信息
	 */
	public Dimension loadPeriodDimension() {
		return getPeriodMatchParam().loadPeriodDimension();
	}

	/**
	 * Builds one dimension per entryentitydimension row, in row order, from its dimension.id
	 * column; the list is cached after the first call.
	 */
	public List<GetVDimension> createDimensions() {
		if (dimensions == null) {
			int fieldIndex = findFieldIndex("entryentitydimension", "dimension.id");
			List<Object[]> datas = getDatasMap().get("entryentitydimension");
			dimensions = new ArrayList<>(datas.size());
			for (Object[] data : datas) {
				dimensions.add(GetVDimension.create(data[fieldIndex]));
			}
		}
		return dimensions;
	}

	public List<GetVMeasure> createMeasures() {
		if (measures == null) {
			int fieldIndex = findFieldIndex("entryentitymeasure", "measure.id");
			List<Object[]> datas = getDatasMap().get("entryentitymeasure");
			measures = new ArrayList<>(datas.size());
			for (Object[] data : datas) {
				measures.add(GetVMeasure.create(data[fieldIndex]));
			}
		}
		return measures;
	}

	/**
	 * 根据源单查询设置和过滤条件创建查询参数
	 */
	public Map<String, JoinTableQuery> buildJoinTableQueryMap() {
		// Keyed by bill entity number, so a later filter row for the same bill replaces an earlier
		// one. Stored period filters go only to queries whose bill number matches their key.
		if (queryMap == null) {
			List<Object[]> datas = getDatasMap().get("entryentityfilter");
			String[] rowmeta = getRowMetaMap().get("entryentityfilter");
			queryMap = new HashMap<>(datas.size());
			JoinTableQuery joinTableQuery;
			List<QFilter> qFilters;
			String billEntityNumber;
			for (Object[] data : datas) {
				joinTableQuery = new JoinTableQuery(rowmeta, data);
				billEntityNumber = joinTableQuery.getBillEntityNumber();
				qFilters = qfilterMap.get(billEntityNumber);
				if (qFilters != null) {
					joinTableQuery.addCusParams(qFilters);
				}
				queryMap.put(billEntityNumber, joinTableQuery);
			}
		}
		return queryMap;
	}

	/**
	 * Dimension fields come first and measure fields after, each in configuration order.
	 */
	public RowMeta buildResultRowMeta() {
		List<GetVDimension> dimensions = createDimensions();
		List<Field> fields = new ArrayList<>(dimensions.size() + 1);
		for (GetVDimension dimension : dimensions) {
			fields.add(dimension.createField());
		}
		List<GetVMeasure> measures = createMeasures();
		for (GetVMeasure measure : measures) {
			fields.add(measure.createField());
		}
		return new RowMeta(fields.toArray(new Field[0]));
	}

	/**
	 * Maps a dimension number to the column alias of its mapped field, built the same way as
	 * putSelectFieldsMap. For example, mapbill billA with billfieldv org gives "billA_org". A
	 * repeated number keeps its first position but takes the last row's alias.
	 */
	public Map<String, String> buildDimensionValueResultMap() {
		int dimensionIndex = findFieldIndex("entryentitydimension", "dimension.id");
		int mapbillIndex = findFieldIndex("entryentitydimension", "mapbill.id");
		int billfieldIndex = findFieldIndex("entryentitydimension", "billfieldv");
		List<Object[]> datas = getDatasMap().get("entryentitydimension");
		Map<String, String> vTv = new LinkedHashMap<>(datas.size());
		for (Object[] row : datas) {
			String number = GetVDimension.create(row[dimensionIndex]).getNumber();
			vTv.put(number, String.format("%s_%s", row[mapbillIndex], row[billfieldIndex]));
		}
		return vTv;
	}

	/**
	 * Measure counterpart of the dimension map: the measure number maps to the
	 * "measuremapbill_measuremapbillfieldv" alias.
	 */
	public Map<String, String> buildMeasureValueResultMap() {
		int measureIndex = findFieldIndex("entryentitymeasure", "measure.id");
		int measuremapbillIndex = findFieldIndex("entryentitymeasure", "measuremapbill.id");
		int measuremapbillfieldIndex = findFieldIndex("entryentitymeasure", "measuremapbillfieldv");
		List<Object[]> entryentitymeasure = getDatasMap().get("entryentitymeasure");
		Map<String, String> vTv = new LinkedHashMap<>(entryentitymeasure.size());
		for (Object[] row : entryentitymeasure) {
			String number = GetVMeasure.create(row[measureIndex]).getNumber();
			vTv.put(number, String.format("%s_%s", row[measuremapbillIndex], row[measuremapbillfieldIndex]));
		}
		return vTv;
	}

	/**
	 * Gathers, per bill, every field the join needs: both sides of each join condition, then each
	 * dimension mapping, then each measure mapping. The result is cached after the first call.
	 */
	public Map<String, Set<String>> buildSelectFieldsMap() {
		if (selectFieldsMap == null) {
			selectFieldsMap = new HashMap<>();
			// 关联关系
			JoinTableRelation joinTableRelation = buildJoinTableRelation();
			List<JoinTableOnLeftToRight> leftToRights = joinTableRelation.buildJoinTableOnLeftToRight();
			for (JoinTableOnLeftToRight leftToRight : leftToRights) {
				putSelectFieldsMap(leftToRight.getLeftbill(), leftToRight.getLeftfieldv());
				putSelectFieldsMap(leftToRight.getRightbill(), leftToRight.getRightfieldv());
			}

			// 维度数据
			int mapbillIndex = findFieldIndex("entryentitydimension", "mapbill.id");
			int billfieldIndex = findFieldIndex("entryentitydimension", "billfieldv");
			List<Object[]> datas = getDatasMap().get("entryentitydimension");
			for (Object[] row : datas) {
				// String.valueOf turns a null bill or field into the text "null" rather than
				// skipping the row.
				putSelectFieldsMap(String.valueOf(row[mapbillIndex]), String.valueOf(row[billfieldIndex]));
			}

			// 度量数据
			int measuremapbillIndex = findFieldIndex("entryentitymeasure", "measuremapbill.id");
			int measuremapbillfieldIndex = findFieldIndex("entryentitymeasure", "measuremapbillfieldv");
			List<Object[]> entryentitymeasure = getDatasMap().get("entryentitymeasure");
			for (Object[] row : entryentitymeasure) {
				putSelectFieldsMap(String.valueOf(row[measuremapbillIndex]), String.valueOf(row[measuremapbillfieldIndex]));
			}
		}
		return selectFieldsMap;
	}

	private void putSelectFieldsMap(String mapKey, String setVal) {
		// For setVal "org" and mapKey "billA" this gives "org as billA_org", the alias the
		// value-result maps look up.
		String selectAsFields = String.format("%s as %s_%s", setVal, mapKey, setVal);
		selectFieldsMap.computeIfAbsent(mapKey, k -> new HashSet<>()).add(selectAsFields);
	}

	private void putQfilterMap(String mapKey, QFilter qFilter) {
		qfilterMap.computeIfAbsent(mapKey, k -> new ArrayList<>()).add(qFilter);
	}

	/**
	 * Uses the configured start and end periods directly as the range.
	 */
	public JoinTableDTO paramPeriod0() {
		MatchParam param = getPeriodMatchParam();
		paramsPeriodScope(param.getStartPeriod(), param.getEndPeriod());
		return this;
	}

	/**
	 * 根据指定期间得到{期数关联}期间范围，并且构造出查询条件
	 * @param pkObj 执行期间值
	 */
	public JoinTableDTO paramPeriod_1_2(Object pkObj) {
		// The period is stored as a Long so that later reads see the same type that the filters
		// use.
		Long pkValue = FAFUtils.toLongPkvalue(pkObj);
		setExecPeriodPkvalue(pkValue);
		MatchParam param = getPeriodMatchParam();
		String matchscope = param.getPeriodMatchscope();
		// Scope "1" covers the first period of the execution period's year through the execution
		// period.
		if ("1".equals(matchscope)) {//范围为本年第一期至执行期间
			DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "bd_period", "periodtype,periodyear,periodnumber");
			// A null start makes paramsPeriodScope cover only the execution period.
			if (period.getInt("periodnumber") == 1) {
				// 执行期间即第一期
				paramsPeriodScope(null, pkValue);
			} else {
				// 取同一期间类型、同一年度中第一个非调整期
				QFilter qFilter = new QFilter("periodtype", "=", period.getLong("periodtype_id"))
						.and("periodyear", "=", period.getInt("periodyear"))
						.and("isadjustperiod", "=", "0");
				// Takes the lowest-numbered non-adjustment period of the same period type and
				// year, limited to one key.
				List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bd_period", qFilter.toArray(), "periodnumber asc", 1);
				if (pks.size() == 1) {
					paramsPeriodScope(pks.get(0), pkValue);
				} else {
					// When no such period is found, the range falls back to the execution period
					// alone.
					paramsPeriodScope(null, pkValue);
				}
			}
		} else if ("2".equals(matchscope)) {//范围为0至执行期数
			// Scope "2" passes 0L rather than null, so paramsPeriodScope skips its single-period
			// branch and decides by idNotNull.
			paramsPeriodScope(0L, pkValue);
		} else {
			// Any other scope, including null, is rejected.
			throw new KDBizException("faf.exception.not support this type.");
		}
		return this;
	}

	/**
	 * 根据自取函数的期间维度映射中取出对应的单据字段，把指定的期间范围转换成字段值
	 * 然后将其转换QFilter
	 *
	 * @param startPkvalue 开始期间值
	 * @param endPkValue   结束期间值
	 */
	private void paramsPeriodScope(Object startPkvalue, Object endPkValue) {
		// Finds the mapping row of the period dimension; if several rows match, the last one wins.
		final String dimension_id = "entryentitydimension";
		int dimensionIndex = findFieldIndex(dimension_id, "dimension.id");
		List<Object[]> datas = getDatasMap().get(dimension_id);
		String periodbillId = null;
		String periodField = null;
		for (Object[] row : datas) {
			if (Objects.equals(getPeriodMatchParam().getDimensionPk(), row[dimensionIndex])) {
				int mapbillIndex = findFieldIndex(dimension_id, "mapbill.id");
				int billfieldIndex = findFieldIndex(dimension_id, "billfieldv");
				periodbillId = String.valueOf(row[mapbillIndex]);
				periodField = String.valueOf(row[billfieldIndex]);
			}
		}
		// Without a bill and field mapped for the period dimension, no period filter can be built.
		if (StringUtils.isEmpty(periodbillId) || StringUtils.isEmpty(periodField)) {
			throw new KDBizException(ResManager.loadKDString("“取数函数”的维度映射，“期间”未配置映射关系。", "JoinTableDTO_0", "fi-pa-business"));
		}

		MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(periodbillId);
		IDataEntityProperty property;
		// Only the last segment of a dotted path is looked up among the bill's fields, so
		// "entry.period" looks up "period". The filter itself still uses the full path.
		if (periodField.contains(".")) {
			String propName = periodField.substring(periodField.lastIndexOf('.') + 1);
			property = billEntityType.getAllFields().get(propName);
		} else {
			property = billEntityType.getAllFields().get(periodField);
		}

		// A date field is filtered from the start period's begin date to the end period's end
		// date.
		if (property instanceof DateTimeProp) {
			DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPkValue, "bd_period", "begindate,enddate");
			Date enddate = endPeriod.getDate("enddate");
			Date begindate;
			// A null start gives the end period's own begin date, so the range spans exactly the
			// end period.
			if (startPkvalue == null) {
				begindate = endPeriod.getDate("begindate");
			} else if (FAFUtils.idNotNull(startPkvalue)) {
				DynamicObject startPeriod = BusinessDataServiceHelper.loadSingleFromCache(startPkvalue, "bd_period", "begindate,enddate");
				begindate = startPeriod.getDate("begindate");
			} else {
				// A non-null start that idNotNull rejects leaves the range without a lower bound.
				begindate = null;
			}
			QFilter qFilter = FAFUtils.timeSection(periodField, new FAFDateRange(begindate, enddate));
			putQfilterMap(periodbillId, qFilter);
		} else if (property instanceof BasedataProp) {
			if (FAFUtils.idNotNull(startPkvalue)) {
				putQfilterMap(periodbillId, new QFilter(periodField, ">=", startPkvalue)
						.and(periodField, "<=", endPkValue));
			} else if (startPkvalue == null) {
				putQfilterMap(periodbillId, new QFilter(periodField, "=", endPkValue));
			} else {
				putQfilterMap(periodbillId, new QFilter(periodField, "<=", endPkValue));
			}
		} else {
			// A period field of any other property type cannot be turned into a filter.
			throw new KDBizException("period params is erro.");
		}
	}
}
