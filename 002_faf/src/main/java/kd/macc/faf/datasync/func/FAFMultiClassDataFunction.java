/*
 * Clears, in place, the target field of each multi-class dimension when the row's item class type
 * alias column does not name that dimension's target entity. Only infos flagged as original fields
 * are kept. The constructor resolves each info's alias column index once and stores it on the info
 * object itself.
 */
package kd.macc.faf.datasync.func;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

public class FAFMultiClassDataFunction extends MapFunction {

    private static final long serialVersionUID = 4604398141378988670L;
    private final RowMeta rowMeta;
    private List<MultiClassDimensionInfo> multiClassDimensionInfoList;

    public FAFMultiClassDataFunction(RowMeta rowMeta, List<MultiClassDimensionInfo> multiClassDimensionInfoList) {
        this.rowMeta = rowMeta;
        this.multiClassDimensionInfoList = multiClassDimensionInfoList.stream().filter(MultiClassDimensionInfo::isIfOriginalField).collect(Collectors.toList());
        for (MultiClassDimensionInfo info : this.multiClassDimensionInfoList) {
            info.setAliasIndex(rowMeta.getFieldIndex(info.getItemClassTypeAlias(), true));
        }
    }

    @Override
    public RowX map(RowX row) {
        if (multiClassDimensionInfoList != null) {
            for (MultiClassDimensionInfo info : multiClassDimensionInfoList) {
                // A null alias value never equals the target entity, so that row is cleared too;
                // likewise an alias holding entity A checked against target B clears the field.
                if (!info.getTargetFieldEntity().equals(row.getString(info.getAliasIndex()))) {
                    FAFDataSyncUtil.setRowXValue(row, info.getTargetField(), null, rowMeta);
                }
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
