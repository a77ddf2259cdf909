/*
 * Carries the parameters of a detail-row query: model, summary row, sub execution log, whether to
 * show numbers, data range and the detail IDs to fetch. The only logic is in getDataRange, which
 * falls back to the code of the ALL range when none is set.
 */
package kd.macc.faf.dataquery.dto;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.enums.DataRangeEnum;

/**
 * @Description 明细查询 DTO
 */
public class FAFDataQueryDetailDTO {
    /**
     * The ID fields are primitive longs, so an unset ID reads as 0, not null.
     */
    private long modelId;
    private long summaryId;
    private long subExecLogId;
    private boolean showNumber;
    private String dataRange;
    private List<Long> detailIds;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(long summaryId) {
        this.summaryId = summaryId;
    }

    public long getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(long subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public String getDataRange() {
        // 未设置数据范围时默认为全部
        if (StringUtils.isEmpty(this.dataRange)) {
            return DataRangeEnum.ALL.getCode();
        }
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    public List<Long> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<Long> detailIds) {
        this.detailIds = detailIds;
    }

}
