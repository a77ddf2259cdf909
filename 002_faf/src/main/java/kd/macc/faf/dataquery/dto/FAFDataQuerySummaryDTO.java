/*
 * Holds the settings for a summary query over an analysis model: the model ID, a show-number flag,
 * a data range code, report filter info, the organization and period dimensions, a summary entity
 * number and extra QFilter conditions. Two getters supply defaults so callers need no null checks:
 * the data range falls back to the code of DataRangeEnum.ALL and the custom filter falls back to
 * an empty list.
 */
package kd.macc.faf.dataquery.dto;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.DataRangeEnum;
import kd.macc.faf.model.anamodel.Dimension;

public class FAFDataQuerySummaryDTO {
    /**
     * Primitive long, so an unset model ID reads as 0 rather than null.
     */
    private long modelId;
    private boolean showNumber;
    private String dataRange;
    private FilterInfo filterInfo;
    private Dimension orgDim;
    private Dimension periodDim;
    private String summaryEntityNum;
    private List<QFilter> customFilter;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public String getDataRange() {
        // Both null and the empty string count as unset, so setDataRange("") also yields the ALL
        // code; the stored field itself is not changed.
        if (StringUtils.isEmpty(dataRange)) {
            return DataRangeEnum.ALL.getCode();
        }
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public Dimension getOrgDim() {
        return orgDim;
    }

    public void setOrgDim(Dimension orgDim) {
        this.orgDim = orgDim;
    }

    public Dimension getPeriodDim() {
        return periodDim;
    }

    public void setPeriodDim(Dimension periodDim) {
        this.periodDim = periodDim;
    }

    public String getSummaryEntityNum() {
        return summaryEntityNum;
    }

    public void setSummaryEntityNum(String summaryEntityNum) {
        this.summaryEntityNum = summaryEntityNum;
    }


    public List<QFilter> getCustomFilter() {
        // Collections.emptyList() is immutable, so code that receives this default cannot add
        // filters to it; pass a mutable list through setCustomFilter first if filters are to be
        // added later.
        if (customFilter == null) {
            return Collections.emptyList();
        }
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }
}
