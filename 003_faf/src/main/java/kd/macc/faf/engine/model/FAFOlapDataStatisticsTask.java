package kd.macc.faf.engine.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.macc.faf.model.impl.IDataMapEntry;

/**
 * OLAP 查询结果的维度成员组合统计任务
 * <p>
 * 查询结果每行先是度量值，再是各查询维度的成员；统计维度的读取位置由 {@link IDataMapEntry#getValue()} 指定。
 */
public class FAFOlapDataStatisticsTask implements Serializable {

    private static final long serialVersionUID = -1427937063417409183L;

    /**
     * 是否忽略度量值全为空或0的记录
     */
    private final boolean ignoreMeasureNull;

    private final FAFOlapDataStatisticsInfo statisticsInfo;

    public FAFOlapDataStatisticsTask(boolean ignoreMeasureNull, IDataMapEntry<String, Integer> primaryDim) {
        this.ignoreMeasureNull = ignoreMeasureNull;
        this.statisticsInfo = new FAFOlapDataStatisticsInfo(primaryDim);
    }

    public FAFOlapDataStatisticsTask(boolean ignoreMeasureNull, IDataMapEntry<String, Integer> primaryDim,
                                     IDataMapEntry<String, Integer> secondaryDim) {
        this.ignoreMeasureNull = ignoreMeasureNull;
        this.statisticsInfo = new FAFOlapDataStatisticsInfo(primaryDim, secondaryDim);
    }

    /**
     * 读取查询结果并统计维度成员组合的记录数
     *
     * @param selectCommandInfo 查询信息（决定每行的度量列数和维度列数）
     * @param dataReader 查询结果
     * @return 统计信息
     */
    public FAFOlapDataStatisticsInfo processOlapQueryReader(SelectCommandInfo selectCommandInfo, OlapDataReader dataReader) {
        int measureCnt = selectCommandInfo.getMeasures().size();
        Object[] rowBuffer = new Object[measureCnt + selectCommandInfo.getDims().size()];
        while (dataReader.next()) {
            dataReader.getValues(rowBuffer);
            statisticsInfo.updateTotalCnt();
            if (ignoreMeasureNull && isMeasureNull(rowBuffer, measureCnt)) {
                statisticsInfo.updateSkipCnt();
                continue;
            }
            statisticsInfo.updateDimMemberCnt(rowBuffer);
        }
        statisticsInfo.refreshStatistics();
        return statisticsInfo;
    }

    private static boolean isMeasureNull(Object[] rowBuffer, int measureCnt) {
        for (int i = 0; i < measureCnt; i++) {
            Object value = rowBuffer[i];
            if (value == null) {
                continue;
            }
            if (value instanceof BigDecimal) {
                if (((BigDecimal) value).signum() != 0) {
                    return false;
                }
            } else if (value instanceof Number) {
                if (((Number) value).doubleValue() != 0D) {
                    return false;
                }
            } else {
                String text = value.toString().trim();
                if (!text.isEmpty() && new BigDecimal(text).signum() != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public FAFOlapDataStatisticsInfo getStatisticsInfo() {
        return statisticsInfo;
    }
}
