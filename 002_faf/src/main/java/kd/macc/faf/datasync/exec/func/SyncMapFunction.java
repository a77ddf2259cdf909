/*
 * Maps each source row to exactly one result row: column 0 is a new global id, and the remaining
 * columns are filled by the transfer rules in dependency order. The constructor assigns each rule
 * its output column, resolves its source column indexes against the source layout and stores them
 * on the rule. It builds the result layout from the rules' field names and data types, then orders
 * the rules through SyncTransferSort. Unlike the flat-map variant, type "7" rules are not run
 * here.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

public class SyncMapFunction extends MapFunction {

    private static final long serialVersionUID = -6528044827391422282L;

    private final RowMeta resultRowMeta;
    private final List<DataSyncTransfer> dataTransfers;

    public SyncMapFunction(RowMeta rowMeta, List<DataSyncTransfer> dataTransfers) {
        setSourceRowMeta(rowMeta);
        List<Field> list = new ArrayList<>(dataTransfers.size());
        list.add(new Field("id", DataType.LongType));

        // Column 0 is reserved for the id, so rules take columns 1, 2, 3 in list order.
        int index = list.size();
        for (DataSyncTransfer syncTransfer : dataTransfers) {
            syncTransfer.setIndex(index++);
            list.add(new Field(syncTransfer.getFieldName(), syncTransfer.getDataType()));

            String sourceFieldName = syncTransfer.getSourceFieldName();
            if (StringUtils.isNotEmpty(sourceFieldName)) {
                // "dim_" sources are looked up with a "_entryid_" prefix. Other sources are
                // suffixed with "_" plus the flexfield when one is set, e.g. "a" with flexfield
                // "b" becomes "a_b".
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
                // The type-name column index is resolved only when a type property name is given.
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
                // Type "4" indexes point into the source row, while type "2" indexes point into
                // the result row being built, so type "2" depends on other rules having run
                // earlier.
                RowMeta indexRowMeta = "4".equals(syncTransfer.getTransferType()) ? rowMeta : resultRowMeta;
                List<Integer> indexs = sourceFields.stream().map(indexRowMeta::getFieldIndex)
                        .collect(Collectors.toList());
                syncTransfer.setSourceFieldsIndex(indexs);
            }
        }
        // Only the sorted list is kept, and type "7" rules are not in it.
        this.dataTransfers = new SyncTransferSort(dataTransfers).getsort();
    }

    @Override
    public RowX map(RowX rowX) {
        RowX resultRowX = new RowX(this.resultRowMeta.getFieldCount());
        resultRowX.set(0, DB.genGlobalLongId());
        // Rules run in sorted order, so a type "2" rule reads result columns that were already
        // written for this row.
        for (DataSyncTransfer syncTransfer : this.dataTransfers) {
            syncTransfer.transfer(rowX, resultRowX);
        }
        return resultRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
