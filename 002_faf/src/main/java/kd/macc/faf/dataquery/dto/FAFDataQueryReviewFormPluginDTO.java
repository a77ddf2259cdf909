/*
 * Carries the inputs for a review query as plain mutable state: system and model IDs, organization
 * and account ID lists, a period, a start and end date, a filter JSON string, a grid column name
 * and an auto-search flag. Every setter returns the same instance, so a caller can build one in a
 * single chained expression, e.g. new FAFDataQueryReviewFormPluginDTO(systemId,
 * modelId).setPeriodId(p).setAutoSearch(true). No field is checked or given a default here, so any
 * reference field that is never set reads back as null.
 */
package kd.macc.faf.dataquery.dto;

import java.util.Date;
import java.util.List;

/**
 * @Description 账表查询复核参数
 */
public class FAFDataQueryReviewFormPluginDTO {
    private Long systemId;
    private Long modelId;
    /**
     * The list is stored and returned as the same reference, so later changes the caller makes to
     * it show through getOrgIds.
     */
    private List<Long> orgIds;
    private Long periodId;
    private Date startDate;
    private Date endDate;
    private List<Long> accountIds;
    private String originFilterJson;
    private String filterGridColumn;
    /**
     * Primitive, so it reads false until setAutoSearch(true) is called, while the reference fields
     * start as null.
     */
    private boolean autoSearch;

    public FAFDataQueryReviewFormPluginDTO() {
    }

    /**
     * Sets only the two IDs; every other field stays null or false until filled through the
     * chained setters.
     */
    public FAFDataQueryReviewFormPluginDTO(Long systemId, Long modelId) {
        this.systemId = systemId;
        this.modelId = modelId;
    }

    public Long getSystemId() {
        return systemId;
    }

    /**
     * Returns this instead of void so that calls can be chained; every setter in this class
     * follows the same pattern.
     */
    public FAFDataQueryReviewFormPluginDTO setSystemId(Long systemId) {
        this.systemId = systemId;
        return this;
    }

    public Long getModelId() {
        return modelId;
    }

    public FAFDataQueryReviewFormPluginDTO setModelId(Long modelId) {
        this.modelId = modelId;
        return this;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public FAFDataQueryReviewFormPluginDTO setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public FAFDataQueryReviewFormPluginDTO setPeriodId(Long periodId) {
        this.periodId = periodId;
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public FAFDataQueryReviewFormPluginDTO setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public FAFDataQueryReviewFormPluginDTO setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public FAFDataQueryReviewFormPluginDTO setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
        return this;
    }

    public String getOriginFilterJson() {
        return originFilterJson;
    }

    public FAFDataQueryReviewFormPluginDTO setOriginFilterJson(String originFilterJson) {
        this.originFilterJson = originFilterJson;
        return this;
    }

    public String getFilterGridColumn() {
        return filterGridColumn;
    }

    public FAFDataQueryReviewFormPluginDTO setFilterGridColumn(String filterGridColumn) {
        this.filterGridColumn = filterGridColumn;
        return this;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public FAFDataQueryReviewFormPluginDTO setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
        return this;
    }
}
