/*
 * Converts each row returned by the modeler query into a result row whose leading columns are
 * dimension values and whose trailing columns are metric values typed as BigDecimal. The
 * constructor finds, for each dimension sync, its source column in the incoming row meta and gives
 * it the next target position from zero. It then appends one BigDecimal field per metric map entry
 * and records each target position against its source position. map hands dimension columns to
 * each sync's transfer and copies metric values by the recorded positions. The constructor sets
 * indexes on the syncs, so it must run before map.
 */
package kd.macc.faf.bservice.getv.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class QingDimensionMapFunc extends MapFunction {

    private static final long serialVersionUID = 124597773128990152L;

    private final RowMeta resultRowMeta;
    private final List<QingGetVDimensionSync> getVDimensions;
    private final Map<Integer, Integer> indexMap;


    //qingIndexMap qing字段name=流水字段name
    public QingDimensionMapFunc(RowMeta rowMeta, List<QingGetVDimensionSync> getVDimensions, Map<String,String> qingIndexMap) {
        // pos is the next result column. Dimensions take 0..n-1 and metrics continue from n, so
        // two dimensions and three metrics give dimension columns 0 and 1 and metric columns 2, 3
        // and 4.
        int pos = 0;
        List<Field> list = new ArrayList<>(getVDimensions.size() + 1);
        for (QingGetVDimensionSync getVDimension : getVDimensions) {
            //获取源qing字段index
            getVDimension.setSourceFieldIndex(rowMeta.getFieldIndex(getVDimension.getQingDimensionName(),true));
            //设置维度列index
            getVDimension.setTargetFieldIndex(pos++);
            //创建维度字段
            list.add(getVDimension.getDimension().createField());
        }
        //设置指标列index，此处map是qing字段name 和 指标number=真实字段
        Set<Map.Entry<String, String>> entries = qingIndexMap.entrySet();
        // Keys are result positions and values are column positions in the incoming modeler row.
        indexMap = new HashMap<>(qingIndexMap.size());
        for (Map.Entry<String, String> entry : entries) {
            //获取源qing指标index
            indexMap.put(pos++, rowMeta.getFieldIndex(entry.getKey(),true));
            //创建指标字段
            list.add(new Field(entry.getValue(),DataType.BigDecimalType));
        }
        // Field order matches the positions assigned above, so the index-based sets in map line up
        // with this meta.
        this.resultRowMeta = new RowMeta(list.toArray(new Field[0]));

        this.getVDimensions = getVDimensions;

    }
    //row为qing数据
    @Override
    public RowX map(RowX row) {
        RowX resultRowX = new RowX(resultRowMeta.getFieldCount());

        //维度字段转换
        for (QingGetVDimensionSync getVDimension : this.getVDimensions) {
            getVDimension.transfer(row,resultRowX);
        }
        //指标字段转换
        Set<Map.Entry<Integer, Integer>> entries = indexMap.entrySet();
        for (Map.Entry<Integer, Integer> entry : entries) {
            // Reads the source metric column as BigDecimal into its assigned result position.
            resultRowX.set(entry.getKey(),row.getBigDecimal(entry.getValue()));
        }
        return resultRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
