/*
 * Maps a source row to one target entity property: chosen columns of the row are joined into a
 * ";"-terminated key, and that key is looked up in a table built from configured value
 * combinations. The static factories check the read positions and resolve each target field name
 * through the entity metadata cache. They fill both fields once, and convert and getCategoryCnt
 * only read them afterwards. Read positions are grouped by an integer category, and convert's
 * index argument picks which group of columns forms the key.
 */
package kd.macc.faf.engine.transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.macc.faf.olap.IColumnValueConverter;

/**
 * <b>描述</b>& <b>功能</b>: 读取源多行多列字段值的多个维度索引，以索引指定字段组合为键，查找
 * 		Map表中对应单个目标字段
 */
public class ColumnValueWritePosTransformer implements IColumnValueConverter<Object[], IDataEntityProperty> {


	private static final long serialVersionUID = -2804203355831557193L;
	
	/**
	 * Each source value is followed by ";", so ["A","B"] becomes the key "A;B;"; the values are
	 * the resolved target properties.
	 */
	private Map<String, IDataEntityProperty> outputDynPropIndexMap; // key以;分隔
	/**
	 * Slot i holds the column positions for category i; slots with no configured positions stay
	 * null.
	 */
	private ArrayList<Integer>[] srcFieldValueReadIndexs;

	/**
	 * Not public, so instances come from the factories, which fill both fields.
	 */
	protected ColumnValueWritePosTransformer() {
	}
	
	/**
	 * 依据输入参数构建读取转换类
	 *
	 * @param  outputTargetEntityNumber 
	 * @param  srcFieldValueReadIndexs 
	 * @param  transforFieldIndexMap 组合字段映射
	 * @return kd.macc.faf.engine.transformer.ColumnValueWritePosTransformer 
	 */
	public static ColumnValueWritePosTransformer buildMulToSingleFieldTransformer(final String outputTargetEntityNumber, 
			Map<Integer, List<Integer>> srcFieldValueReadIndexs, final Map<List<String>, String> transforFieldIndexMap) {
		// Empty read positions are rejected at once, while the mapping table may be null or empty.
		if (srcFieldValueReadIndexs == null || srcFieldValueReadIndexs.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("读取源字段值的字段读取索引位置Map不能为Null或空。"
					, "ColumnValueWritePosTransformer_0", "macc-faf-common"));
		}
		ColumnValueWritePosTransformer transformer = new ColumnValueWritePosTransformer();
		MainEntityType outputDynEntity = EntityMetadataCache.getDataEntityType(outputTargetEntityNumber);
		
		// With no mapping, an empty map is set, so convert finds no match and returns null.
		if (transforFieldIndexMap != null && !transforFieldIndexMap.isEmpty()) {
			Map<String, IDataEntityProperty> outputDynPropIndexMap;
			outputDynPropIndexMap = new LinkedHashMap<>(transforFieldIndexMap.size());
			transformer.outputDynPropIndexMap = outputDynPropIndexMap;
			List<String> srcKeyList;
			StringBuilder keyBuf;
			for (Map.Entry<List<String>, String> en : transforFieldIndexMap.entrySet()) {
				// Entries with a null or empty key list are skipped; a repeated composite key
				// overwrites the earlier target.
				if ((srcKeyList = en.getKey()) != null && !srcKeyList.isEmpty()) {
					keyBuf = new StringBuilder();
					for (String k : srcKeyList) {
						keyBuf.append(k).append(';');
					}
					outputDynPropIndexMap.put(keyBuf.toString(), 
							outputDynEntity.getProperty(en.getValue()));
				}
			}
		}
		else { // 匹配配置项可能为0个
			transformer.outputDynPropIndexMap = new LinkedHashMap<>(0);
		}
		// The array is sized by the largest category: keys {0, 3} give length 4, with slots 1 and
		// 2 left null.
		int maxCategoryIdx = 0;
		for (Integer cate : srcFieldValueReadIndexs.keySet()) {
			maxCategoryIdx = Math.max(maxCategoryIdx, cate);
		}
		transformer.srcFieldValueReadIndexs = new ArrayList[maxCategoryIdx + 1];
		for (Map.Entry<Integer, List<Integer>> en : srcFieldValueReadIndexs.entrySet()) {
			if (en.getKey() != null 
					&& en.getValue() != null && !en.getValue().isEmpty()) {
				// The list is copied, so later changes to the caller's map do not alter the
				// transformer.
				transformer.srcFieldValueReadIndexs[en.getKey()] = new ArrayList<>(en.getValue());
			}
		}
		return transformer;
	}
	
	/**
	 * 依据输入参数构建读取转换类
	 *
	 * @param  outputTargetEntityNumber 
	 * @param  srcFieldValueReadIndex 
	 * @param  transforFieldIndexMap 组合字段映射
	 * @return kd.macc.faf.engine.transformer.ColumnValueWritePosTransformer 
	 */
	public static ColumnValueWritePosTransformer buildMulToSingleFieldTransformer(final String outputTargetEntityNumber, 
			List<Integer> srcFieldValueReadIndex, final Map<List<String>, String> transforFieldIndexMap) {
		if (srcFieldValueReadIndex == null || srcFieldValueReadIndex.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("读取源字段值的字段读取索引位置List不能为Null或空。"
					, "ColumnValueWritePosTransformer_1", "macc-faf-common"));
		}
		// The single list becomes category 0, so convert must then be called with index 0.
		Map<Integer, List<Integer>> srcFieldValueReadIndexMap = new HashMap<>();
		srcFieldValueReadIndexMap.put(Integer.valueOf(0), srcFieldValueReadIndex);
		return ColumnValueWritePosTransformer.buildMulToSingleFieldTransformer(outputTargetEntityNumber, 
				srcFieldValueReadIndexMap, transforFieldIndexMap);
	}

	/**
	 * 读取数组指定索引引位置的值
	 *
	 */
	@Override
	public IDataEntityProperty convert(int index, Object[] srcRowValue, Object... controlParam) {
		// Precondition: index must name a category with positions, that is getCategoryCnt(index) >
		// 0. With positions [2, 5] and a row whose cells 2 and 5 hold "A" and "B", the key is
		// "A;B;" and the property mapped to ["A","B"] is returned; a null cell appends "null".
		List<Integer> readIdxList = srcFieldValueReadIndexs[index];
		StringBuilder keyBuf = new StringBuilder();
		for (int readIdx : readIdxList) {
			keyBuf.append(srcRowValue[readIdx]).append(';');
		}
		// Returns null when no configured combination matches.
		return outputDynPropIndexMap.get(keyBuf.toString());
	}

	/**
	 * 要读取字段列的个数
	 *
	 */
	@Override
	public int getCategoryCnt(int index) {
		// Gives zero for a category without positions; index must still lie within the array.
		return srcFieldValueReadIndexs[index] == null ? 0 : srcFieldValueReadIndexs[index].size();
	}

}
