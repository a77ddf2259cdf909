package kd.macc.faf.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.macc.faf.dto.MappingRelationShipDTO;

/**
 * 维度映射关系转换：按映射关系读取行中来源维度成员值的组合，查出目标维度成员，写入目标维度字段。
 * 组合无映射时目标维度取空值（长整型为0，文本为空格）。
 */
public class AlgoXRelationShipWritePosTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MappingRelationShipDTO> mappings = new ArrayList<>(2);
    /** 每个映射的来源字段下标 */
    private final List<int[]> sourceIndexes = new ArrayList<>(2);
    /** 每个映射的目标字段下标 */
    private final List<Integer> targetIndexes = new ArrayList<>(2);

    private AlgoXRelationShipWritePosTransformer() {
    }

    /**
     * 行中缺少目标维度或来源字段的映射不参与转换
     */
    public static AlgoXRelationShipWritePosTransformer buildTransformer(List<MappingRelationShipDTO> mappingDTOs, RowMeta rowMeta) {
        AlgoXRelationShipWritePosTransformer transformer = new AlgoXRelationShipWritePosTransformer();
        if (mappingDTOs == null) {
            return transformer;
        }
        mappingLoop:
        for (MappingRelationShipDTO mapping : mappingDTOs) {
            if (mapping == null) {
                continue;
            }
            int targetIndex = rowMeta.getFieldIndex(mapping.getTargetDimensionNumber(), false);
            if (targetIndex < 0) {
                continue;
            }
            List<String> sourceFields = mapping.getSourceFieldNames();
            int[] indexes = new int[sourceFields.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = rowMeta.getFieldIndex(sourceFields.get(i), false);
                if (indexes[i] < 0) {
                    continue mappingLoop;
                }
            }
            transformer.mappings.add(mapping);
            transformer.sourceIndexes.add(indexes);
            transformer.targetIndexes.add(targetIndex);
        }
        return transformer;
    }

    public void convert(RowX rowX, RowMeta rowMeta) {
        for (int m = 0; m < mappings.size(); m++) {
            int[] indexes = sourceIndexes.get(m);
            List<Object> sourceValues = new ArrayList<>(indexes.length);
            for (int index : indexes) {
                sourceValues.add(rowX.get(index));
            }
            int targetIndex = targetIndexes.get(m);
            DataType dataType = rowMeta.getField(targetIndex).getDataType();
            Object target = mappings.get(m).getTargetValue(sourceValues);
            if (target == null) {
                target = DataType.LongType.equals(dataType) ? Long.valueOf(0L) : DataType.StringType.equals(dataType) ? " " : null;
            }
            rowX.set(targetIndex, dataType == null ? target : dataType.convertValue(target));
        }
    }
}
