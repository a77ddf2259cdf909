/*
 * Computes a short MD5-based key for a row's dimension values. The dimension list comes from an
 * analysis model's dimension entries: period-type entries are excluded and the rest are ordered by
 * dimension id. Each calculateDimHash overload reads those fields from a different row shape and
 * appends their normalized values in list order, with no separator. The result is hashed with
 * calculateHash, so two rows match only when they were built from the same list in the same order.
 */
package kd.macc.faf.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 根据维度值拼接后的字符串计算md5 哈希值（取前16位）
 */
public class AnalysisModelHashUtil {
	private static final Log logger = LogFactory.getLog(AnalysisModelHashUtil.class);

	private AnalysisModelHashUtil() {
	}

	/**
	 * 判断实体是否存在 dimhash 字段
	 *
	 * @param entityNumber 实体编码
	 */
	public static boolean isModelContainsDimHash(String entityNumber) {
		// The property lookup's result is only tested against null, so true means "dimhash" is a
		// property of that entity.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicProperty dimHashProperty = dataEntityType.getProperty("dimhash");
		return null != dimHashProperty;
	}

	/**
	 * 获取分析模型中哈希维度字段
	 *
	 * @param analysisModelId 分析模型id
	 */
	public static List<String> queryModelHashDimension(Long analysisModelId) {
		DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
		if (analysisModel != null) {
			return queryModelHashDimension(analysisModel);
		}
		// A missing model yields an empty list, and every calculateDimHash call with it hashes an
		// empty string.
		return new ArrayList<>();
	}

	/**
	 * 获取分析模型中哈希维度字段（排除期间维度，按维度id排序）
	 *
	 * @param analysisModel 分析模型 DynamicObject
	 */
	public static List<String> queryModelHashDimension(DynamicObject analysisModel) {
		List<String> modelHashDimensionNumberList = new ArrayList();
		if (analysisModel != null) {
			DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
			// Sorting by dimension_id makes the order independent of the entry order. A row whose
			// necessity_dim equals the PERIOD code never contributes to the hash.
			modelHashDimensionNumberList = (List) dimensionEntry.stream().filter((dy) -> !DimensionNecessityEnum.PERIOD.getCode().equals(dy.getString("necessity_dim"))).sorted(Comparator.comparingLong((dy) -> dy.getLong("dimension_id"))).map((dy) -> dy.getDynamicObject("dimension").getString("number")).collect(Collectors.toList());
		}
		return modelHashDimensionNumberList;
	}

	/**
	 * Value 计算md5 哈希值
	 */
	public static String calculateDimHash(RowMeta rowMeta, RowX rowx, List<String> modelHashDimensionNumberList) {
		StringBuilder sb = new StringBuilder(512);

		for (String field : modelHashDimensionNumberList) {
			// A negative index means the row has no such field, and the field is skipped rather
			// than failing.
			int index = rowMeta.getFieldIndex(field, false);
			if (index >= 0) {
				Object value = rowx.get(index);
				if (value != null) {
					// A null value, a Long 0 and a blank string all add nothing, so these rows
					// hash alike.
					sb.append(dimValueToString(value));
				}
			}
		}

		return calculateHash(sb.toString());
	}

	/**
	 * Value 计算md5 哈希值
	 */
	public static String calculateDimHash(RowX rowx, List<Integer> dimensionIndexs) {
		StringBuilder sb = new StringBuilder(512);

		for (Integer integer : dimensionIndexs) {
			int index = integer.intValue();
			if (index >= 0) {
				Object value = rowx.get(index);
				if (value != null) {
					sb.append(dimValueToString(value));
				}
			}
		}

		return calculateHash(sb.toString());
	}

	/**
	 * Value 计算md5 哈希值
	 */
	public static String calculateDimHash(Row row, List<String> modelHashDimensionNumberList) {
		StringBuilder sb = new StringBuilder(512);

		for (String field : modelHashDimensionNumberList) {
			Object value = row.get(field);
			if (value != null) {
				sb.append(dimValueToString(value));
			}
		}

		return calculateHash(sb.toString());
	}

	/**
	 * Value 计算md5 哈希值
	 */
	public static String calculateDimHash(Map<String, Object> row, List<String> modelHashDimensionNumberList) {
		StringBuilder sb = new StringBuilder(512);

		for (String field : modelHashDimensionNumberList) {
			Object value = row.get(field);
			if (value != null) {
				sb.append(dimValueToString(value));
			}
		}

		return calculateHash(sb.toString());
	}

	/**
	 * Value 计算md5 哈希值
	 *
	 * @param modelDetailOrSummaryData 金额表数据
	 * @param modelHashDimensionNumberList 哈希维度字段
	 */
	public static String calculateDimHash(DynamicObject modelDetailOrSummaryData, List<String> modelHashDimensionNumberList) {
		StringBuilder sb = new StringBuilder(512);

		for (String field : modelHashDimensionNumberList) {
			Object value = modelDetailOrSummaryData.get(field);
			if (value != null) {
				sb.append(dimValueToString(value));
			}
		}

		return calculateHash(sb.toString());
	}

	/**
	 * Only Long, String and DynamicObject values contribute; any other type, such as Integer or
	 * BigDecimal, becomes an empty string. A referenced object contributes its primary key, so
	 * Long 1001 and an object with pk 1001 give the same text "1001".
	 */
	private static String dimValueToString(Object value) {
		if (value != null) {
			if (value instanceof Long) {
				Long longValue = (Long) value;
				// Long 0 is treated as an unset id and contributes nothing.
				return longValue == 0 ? "" : longValue.toString();
			}
			if (value instanceof String) {
				return ((String) value).trim();
			}
			if (value instanceof DynamicObject) {
				return dimValueToString(((DynamicObject) value).getPkValue());
			}
		}

		return "";
	}

	private static String calculateHash(String dimValue) {
		if (dimValue != null) {
		    // md5Hex returns 32 hex characters, and only the first 16 are kept. The callers always
		    // pass the StringBuilder text, so the null branch is never reached from them.
		    return DigestUtils.md5Hex(dimValue.getBytes(StandardCharsets.UTF_8)).substring(0, 16).toLowerCase();
		}

		return "";
	}

}
