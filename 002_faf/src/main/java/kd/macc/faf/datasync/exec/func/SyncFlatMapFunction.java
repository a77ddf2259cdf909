/*
 * Turns each source row into result rows laid out as an id column followed by one column per
 * transfer rule. The constructor stores each rule's output position and its resolved source column
 * indexes on the rule object itself, then builds the result layout. SyncTransferSort then splits
 * the rules into dependency-ordered ordinary rules and type "7" column-to-row rules. Ordinary
 * rules fill one result row. When column-to-row rules exist, they can fan that row out into
 * several output rows, and in every row after the first the non-dimension type "3" columns are
 * zeroed.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

public class SyncFlatMapFunction extends FlatMapFunction {

	private static final long serialVersionUID = -6528044827391422282L;

	private final RowMeta resultRowMeta;
	// 非行列转换的传送规则
	private final List<DataSyncTransfer> dataTransfers;
	// 行列转换的传送规则
	private final List<DataSyncTransfer> col2RowTransfers;
	// 审计字段的number列表
	private final Set<String> dimensionNumberSet;

	public SyncFlatMapFunction(RowMeta rowMeta, List<DataSyncTransfer> dataTransfers,
								   Set<String> dimensionNumberSet) {

		setSourceRowMeta(rowMeta);
		// 生成rowMeta
		List<Field> list = new ArrayList<>(dataTransfers.size());
		// 默认 id 字段
		list.add(new Field("id", DataType.LongType));

		// Rule positions start at 1 because column 0 holds the id, so the first rule fills column
		// 1, the second column 2, and so on.
		int index = list.size();
		for (DataSyncTransfer syncTransfer : dataTransfers) {
			syncTransfer.setIndex(index++);
			list.add(new Field(syncTransfer.getFieldName(), syncTransfer.getDataType()));

			String sourceFieldName = syncTransfer.getSourceFieldName();
			if (StringUtils.isNotEmpty(sourceFieldName)) {
				// Source names beginning with "dim_" are looked up with a "_entryid_" prefix.
				// Other names get the flexfield appended, e.g. source "x" with flexfield "y" is
				// looked up as "x_y".
				if (sourceFieldName.startsWith("dim_")) {
					// 兼容审计字段（映射关系, entryentity.dim_*.fbasedataid_id）
					sourceFieldName = "_entryid_" + sourceFieldName;
				} else {
					// 兼容辅助资料(映射关系,entryentity.baseproperty.fbasedataid_id)
					String flexfield = syncTransfer.getFlexfield();
					if (StringUtils.isNotEmpty(flexfield)) {
						sourceFieldName += ("_" + flexfield);
					}
				}
				syncTransfer.setSourceFieldNameIndex(rowMeta.getFieldIndex(sourceFieldName, true));
				// 源字段类型列名(basedatafield,fbasedataid.fnumber)
				String sourceFieldTypePropName = syncTransfer.getSourceFieldTypePropName();
				if (StringUtils.isNotBlank(sourceFieldTypePropName)) {
					syncTransfer.setSourceFieldTypePropNameIndex(rowMeta.getFieldIndex(sourceFieldTypePropName, true));
				}
			}
		}
		// 预复制新字段，来源字段
		resultRowMeta = new RowMeta(list.toArray(new Field[0]));
		for (DataSyncTransfer syncTransfer : dataTransfers) {
			// 仅处理多来源
			if (("2".equals(syncTransfer.getTransferType()) || "4".equals(syncTransfer.getTransferType()))) {
				List<String> sourceFields = syncTransfer.getSourceFields();
				// Type "4" rules read their source fields from the incoming row. Type "2" rules
				// read theirs from other result columns, which is why those columns must be filled
				// first.
				RowMeta indexRowMeta = "4".equals(syncTransfer.getTransferType()) ? rowMeta : resultRowMeta;
				List<Integer> indexs = sourceFields.stream().map(indexRowMeta::getFieldIndex)
					.collect(Collectors.toList());
				syncTransfer.setSourceFieldsIndex(indexs);
			}
		}

		SyncTransferSort syncTransferSort = new SyncTransferSort(dataTransfers);
		// Ordinary rules come back in dependency order, and type "7" rules are kept only in
		// col2RowTransfers.
		this.dataTransfers = syncTransferSort.getsort();
		this.col2RowTransfers = syncTransferSort.getCol2RowList();
		this.dimensionNumberSet = dimensionNumberSet;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

	@Override
	public void flatMap(RowX rowX, Collector collector) {
		RowX resultRowX = new RowX(resultRowMeta.getFieldCount());
		// Each incoming row gets a fresh global id in column 0.
		resultRowX.set(0, DB.genGlobalLongId());
		// 非行列转换映射关系的传送规则
		for (DataSyncTransfer syncTransfer : dataTransfers) {
			syncTransfer.transfer(rowX, resultRowX);
		}
		if (!col2RowTransfers.isEmpty()) {
			// 行列转换映射关系的传送规则
			Map<Object, RowX> collectorMap = new HashMap<>(10);

			for (DataSyncTransfer col2RowTransfer : col2RowTransfers) {
				collectorMap = col2RowTransfer.col2RowTransfer(rowX, resultRowX, sourceRowMeta, collectorMap, resultRowMeta);
			}
			int i = 1;
			for (RowX value : collectorMap.values()) {
				// 第一行保留全部字段数据，其余行只记录审计字段与指标字段
				if (i != 1) {
					for (DataSyncTransfer dataTransfer : dataTransfers) {
						if ("3".equals(dataTransfer.getTransferType())) {
							if (!dimensionNumberSet.contains(dataTransfer.getFieldName())) {
								value.set(dataTransfer.getIndex(), BigDecimal.ZERO);
							}
						}
					}
				}
				i++;
				collector.collect(value);
			}
			// Returning here skips the single-row emit, so resultRowX is output only if it is one
			// of the map's values.
			return;
		}
		// Without column-to-row rules, each incoming row yields exactly one result row.
		collector.collect(resultRowX);
	}


}
