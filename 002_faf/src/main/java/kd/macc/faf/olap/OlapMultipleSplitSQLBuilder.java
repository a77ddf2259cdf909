package kd.macc.faf.olap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.engine.model.FAFOlapDataStatisticsInfo;
import kd.macc.faf.enums.OlapFromServiceEnum;

/**
 * 多段拆分的 OLAP 查询：按拆分维度（首个拆分维度，即统计信息的主维度）成员的记录条数，把查询拆成多个子查询，
 * 每个子查询的成员记录数合计不超过单次最大行数（单个成员超过时单独成一段）。
 * 是否忽略空度量已体现在统计信息中。
 */
public class OlapMultipleSplitSQLBuilder extends OlapSQLBuilder {

    private static final long serialVersionUID = 1L;

    private final FAFOlapDataStatisticsInfo statisticsInfo;
    private final int maxRowCount;
    private final LinkedList<String> splitDimNames;
    private final LinkedList<OlapSQLBuilder> splitTasks = new LinkedList<>();
    private Map<String, Set<String>> usedDimMemberMap = new LinkedHashMap<>(0);

    public OlapMultipleSplitSQLBuilder(String cubeCatalog, Map<String, Set<String>> dimFilters, boolean ignoreMeasureNull,
            FAFOlapDataStatisticsInfo statisticsInfo, int maxRowCount, LinkedList<String> splitDimNames,
            OlapFromServiceEnum dataSourceTypeEnum) {
        super(cubeCatalog, dataSourceTypeEnum);
        this.statisticsInfo = statisticsInfo;
        this.maxRowCount = maxRowCount;
        this.splitDimNames = splitDimNames;
        addDimFilters(dimFilters);
    }

    /**
     * 查询维度：变更行键的维度作行键，列转行的维度作转换维度
     */
    public void batchAddSelectDimensions(Map<Integer, List<String>> selectDimensionMap) {
        addRowKeyDims(selectDimensionMap.get(OlapDataExtractingDTO.SELECT_TYPE_CHANGE_ROWKEY));
        addTransDims(selectDimensionMap.get(OlapDataExtractingDTO.SELECT_TYPE_TRANS));
    }

    /**
     * 生成子查询
     */
    public void startSplitTask() {
        splitTasks.clear();
        String splitDim = splitDimNames == null || splitDimNames.isEmpty() ? null : splitDimNames.getFirst();
        Map<Object, List<Map.Entry<Object, Integer>>> memberCounts = statisticsInfo == null || splitDim == null
                ? Collections.emptyMap() : statisticsInfo.getSortedDimMemberStatistics(-1)[FAFOlapDataStatisticsInfo.ProcessMemGroup];
        if (memberCounts.isEmpty()) {
            splitTasks.add(this.copy());
            return;
        }
        List<String> batch = new ArrayList<>();
        long batchCount = 0;
        for (Map.Entry<Object, List<Map.Entry<Object, Integer>>> en : memberCounts.entrySet()) {
            long count = 0;
            for (Map.Entry<Object, Integer> c : en.getValue()) {
                count += c.getValue();
            }
            if (!batch.isEmpty() && batchCount + count > maxRowCount) {
                splitTasks.add(this.copy().addDimFilter(splitDim, batch));
                batch = new ArrayList<>();
                batchCount = 0;
            }
            batch.add(String.valueOf(en.getKey()));
            batchCount += count;
        }
        splitTasks.add(this.copy().addDimFilter(splitDim, batch));
    }

    public boolean hasNext() {
        return !splitTasks.isEmpty();
    }

    public OlapSQLBuilder next() {
        return splitTasks.removeFirst();
    }

    public Map<String, Set<String>> getUsedDimMemberMap() {
        return usedDimMemberMap;
    }

    public void setUsedDimMemberMap(Map<String, Set<String>> usedDimMemberMap) {
        this.usedDimMemberMap = usedDimMemberMap;
    }
}
