package kd.macc.faf.datasync.transformer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.macc.faf.olap.OlapSQLBuilder;

/**
 * 多维数据列转行：源行中转换维度的成员组合确定目标度量，把源行的度量值（FMONEY）累加到结果行的该度量字段。
 */
public class AlgoXColumnValueWritePosTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 转换维度在源行中的下标，按转换维度顺序 */
    private int[] srcReadIndexes;
    /** 源行度量值下标 */
    private int srcValueIndex;
    /** 成员组合 -> 目标度量在结果行中的下标 */
    private final Map<List<String>, Integer> targetIndexMap = new HashMap<>(16);

    private AlgoXColumnValueWritePosTransformer() {
    }

    /**
     * @param newRowMeta            结果行
     * @param rowMeta               源行
     * @param transformFieldIndexMap 转换维度成员组合（按转换维度顺序） -> 目标度量
     * @param transDims             转换维度
     */
    public static AlgoXColumnValueWritePosTransformer buildMulToSingleFieldTransformer(RowMeta newRowMeta, RowMeta rowMeta,
            Map<List<String>, String> transformFieldIndexMap, List<String> transDims) {
        AlgoXColumnValueWritePosTransformer transformer = new AlgoXColumnValueWritePosTransformer();
        List<String> dims = transDims == null ? new ArrayList<>(0) : transDims;
        transformer.srcReadIndexes = new int[dims.size()];
        for (int i = 0; i < dims.size(); i++) {
            transformer.srcReadIndexes[i] = rowMeta.getFieldIndex(dims.get(i));
        }
        transformer.srcValueIndex = rowMeta.getFieldIndex(OlapSQLBuilder.DEFAULT_MEASURE);
        if (transformFieldIndexMap != null) {
            for (Map.Entry<List<String>, String> en : transformFieldIndexMap.entrySet()) {
                int targetIndex = newRowMeta.getFieldIndex(en.getValue(), false);
                if (targetIndex >= 0) {
                    transformer.targetIndexMap.put(new ArrayList<>(en.getKey()), targetIndex);
                }
            }
        }
        return transformer;
    }

    public void convert(RowX src, RowX result) {
        List<String> key = new ArrayList<>(srcReadIndexes.length);
        for (int index : srcReadIndexes) {
            Object v = src.get(index);
            key.add(v == null ? null : v.toString());
        }
        Integer targetIndex = targetIndexMap.get(key);
        if (targetIndex == null) {
            return;
        }
        BigDecimal value = src.getBigDecimal(srcValueIndex);
        if (value == null) {
            return;
        }
        BigDecimal old = result.getBigDecimal(targetIndex);
        result.set(targetIndex, old == null ? value : old.add(value));
    }
}
