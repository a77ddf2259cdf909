/*
 * Turns each input row of a group into its own output row, like the per-row sync. Bill-level
 * measures are written only once per group and entry-level measures only once per entry id within
 * the group, so repeated joined rows are not counted twice. The constructor splits field mappings
 * into direct copies and flex fields, builds the POJO's transformers, and reads the measure levels
 * and entry field name. reduce then fills a cloned template for each row and emits it.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

/**
 * 简单取数算子-有去重功能，单据级度量只取一次，分录级度量同一分录只取一次<br>-没有合计功能<br>
 */
public class FAFSimpleReduceGroupFunction extends FAFAbstractReduceFunction {

	private static final long serialVersionUID = -4543539048464166208L;

	private RowMeta rowMeta;

	private RowMeta newRowMeta;

	private FAFDataSyncPOJO paDataSyncPOJO;

	private Object[] rowXValue;
	
	private Map<String, String> directInputMap;
	
	private List<String> assistList;

	/**
	 * Maps level (1 for bill-level, 2 for entry-level) to source field names, matched against the
	 * source side of each direct mapping.
	 */
	private Map<Integer,Set<String>>levelMeasureMap;
	
	/**
	 * Source column holding the entry id; when it is empty or absent from rowMeta, every row's
	 * entry id stays 0L.
	 */
	private String entryEntityNumber;

	private boolean throwException = false;
	
	public FAFSimpleReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,Set<String> flexFields) {
		this.rowMeta = rowMeta;
		this.newRowMeta = newRowMeta;
		this.paDataSyncPOJO = paDataSyncPOJO;

		this.rowXValue = new Object[newRowMeta.getFieldCount()];

		for (int i = 0; i < newRowMeta.getFields().length; i++) {
			if (DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
				rowXValue[i] = " ";
			} else if (DataType.LongType.equals(newRowMeta.getField(i).getDataType())) {
				rowXValue[i] = 0L;
			} else if (DataType.BigDecimalType.equals(newRowMeta.getField(i).getDataType())) {
				rowXValue[i] = BigDecimal.ZERO;
			}
		}
		int size = paDataSyncPOJO.getFieldMappings().size();
		this.assistList = new ArrayList<>(10);
		this.directInputMap = new HashMap<>(size);

		for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet()) {
			String sourceField = entry.getValue();
			if (sourceField == null) {
				continue;
			}
			int fieldIndex = rowMeta.getFieldIndex(sourceField,false);
			if ( fieldIndex != -1 && (!entry.getKey().equals(paDataSyncPOJO.getDateConversionFiled()))) {
				//源字段存在于源数据中，直接输入
				directInputMap.put(entry.getKey(), entry.getValue());
			} else {
				if (CollectionUtils.isNotEmpty(flexFields)) {
					List<String> assistPrefixs = EntityMetaHelper.matchFlexProperty(paDataSyncPOJO.getDataSourceNumber());
					for (String assistPrefix : assistPrefixs) {
						if (sourceField.startsWith(assistPrefix) && rowMeta.getFieldIndex(entry.getKey(),false) != -1) {
							assistList.add(entry.getKey());
						}
					}
				}

			}
		}
		
		// Built on the shared POJO before the level map is read; reduce fetches the transformers
		// from the POJO and skips any that is null.
		paDataSyncPOJO.buildTransformer(newRowMeta);
		

		this.levelMeasureMap = paDataSyncPOJO.getLevelMeasureMap();
		this.entryEntityNumber = paDataSyncPOJO.getEntryNumber();

	}

	public FAFSimpleReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO,Set<String> flexFields,boolean throwException) {
		this(rowMeta, newRowMeta, paDataSyncPOJO,flexFields);
		this.throwException = throwException;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		//已处理过的分录id，用于分录级度量去重
		Set<Long> isAssignEntryId = new HashSet<>(10);

		// Counts rows already filled in this group; zero marks the first row, which always
		// receives every measure.
		int i = 0;
		for (RowX rowX : iterable) {

			// Every input row yields its own output row; rows of a group are never merged.
			RowX result = new RowX(newRowMeta.getFieldCount());
			result.setValues(rowXValue.clone());

			// Stays 0L when there is no entry column, so after the first row every entry-level
			// measure is skipped.
			Long entryId = 0L;

			//主键
			FAFDataSyncUtil.setRowXValue(result, "id", getId(), newRowMeta, throwException);
			//源数据id
			FAFDataSyncUtil.setRowXValue(result, "sourcebillid", rowX.get(rowMeta.getFieldIndex("id")), newRowMeta, throwException);
			

			if (StringUtils.isNotEmpty(entryEntityNumber) && rowMeta.getFieldIndex(entryEntityNumber,false) != -1) {
				entryId = rowX.getLong(rowMeta.getFieldIndex(entryEntityNumber));
			}

			//字段值直接输入
			for (Map.Entry<String, String> entry : directInputMap.entrySet()) {
				//级别1的度量只在首行赋值；级别2的度量同一分录只赋值一次
				if ((i > 0 && levelMeasureMap.get(1) != null && levelMeasureMap.get(1).contains(entry.getValue()))
						|| (i > 0 && levelMeasureMap.get(2) != null && levelMeasureMap.get(2).contains(entry.getValue())
								&& isAssignEntryId.contains(entryId))) {
					// A skipped measure keeps its template value (0L, zero or " "). Example with
					// entry ids 5, 5, 7 in one group: row 0 writes all measures; row 1 skips
					// level-1 and level-2 (5 already seen); row 2 skips level-1 but writes level-2
					// (7 is new).
					continue;
				}
				FAFDataSyncUtil.setRowXValue(result, entry.getKey(), rowX.get(rowMeta.getFieldIndex(entry.getValue())), newRowMeta, throwException);
			}

			//辅助属性(注意这步在property转换之前执行)
			for (String field : assistList) {
				FAFDataSyncUtil.setRowXValue(result, field, rowX.get(rowMeta.getFieldIndex(field)), newRowMeta, throwException);
			}

			//默认值
			for (Map.Entry<String, Object> defaultEntry : paDataSyncPOJO.getDefaultValueMap().entrySet()) {
				FAFDataSyncUtil.setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue(), newRowMeta, throwException);
			}

			//规则运算
			for (Map.Entry<String, String> conditionEntry : paDataSyncPOJO.getConditionMap().entrySet()) {
				// Rule results are recomputed on every row and are not deduplicated.
				CalculateCondition condition = new CalculateCondition(paDataSyncPOJO.getDataSourceNumber(), conditionEntry.getValue());
				//计算
				FAFDataSyncUtil.setRowXValue(result, conditionEntry.getKey(), ConditionExecutor.exeMeasureCondition(rowX, condition, rowMeta), newRowMeta, throwException);
			}

			//维度映射
			AlgoXRelationShipWritePosTransformer transformer = paDataSyncPOJO.getTransformer();
			//时间转换
			DateConversionTransFormer dateTransFormer = paDataSyncPOJO.getDateTransFormer();

			if (transformer != null) {
				transformer.convert(result, newRowMeta);
			}
			//日期转换
			if (dateTransFormer != null) {
				dateTransFormer.convert(result, newRowMeta, rowX, rowMeta);
			}

			// Updated only after the row is filled, so the checks above see only the state left by
			// earlier rows.
			i++;
			// The seen-entry set is local to this call, so deduplication never spans groups.
			isAssignEntryId.add(entryId);

			collector.collect(result);
		}
		
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.newRowMeta;
	}

}
