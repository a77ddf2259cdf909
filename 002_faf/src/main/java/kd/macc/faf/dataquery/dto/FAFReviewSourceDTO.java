/*
 * Serializable carrier of the source data for reviewing a query result: model, detail,
 * sub-execution-log and period IDs, organization and account ID lists, JSON strings for custom and
 * dimension filters, and flags for showing numbers and for limiting to data before or after
 * processing. It holds no logic beyond getters and setters; the numeric IDs and flags are
 * primitives, so unset ones read as 0 or false, while the lists and strings read as null.
 */
package kd.macc.faf.dataquery.dto;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 账表查询复核源数据DTO
 */
public class FAFReviewSourceDTO implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after recompiling; changing it makes
     * previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -7820401635044203681L;

    private long modelId;
    private long detailId;
    private long subExecLogId;
    private boolean showNumber;
    private long periodId;
    /**
     * The before and after flags are stored independently; nothing here stops both from being true
     * at once, so any reader of them decides how that case is handled.
     */
    private boolean onlyShowProcessBefore;
    /**
     * Java serialization needs the list object actually assigned here to be serializable, since
     * the declared type List does not guarantee it; the same holds for accountIds.
     */
    private List<Long> orgIds;
    private List<Long> accountIds;
    private String customFilterJson;
    private String dimFilterValueJson;
    private boolean onlyShowProcessAfter;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDetailId() {
        return detailId;
    }

    public void setDetailId(long detailId) {
        this.detailId = detailId;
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

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean isOnlyShowProcessBefore() {
        return onlyShowProcessBefore;
    }

    public void setOnlyShowProcessBefore(boolean onlyShowProcessBefore) {
        this.onlyShowProcessBefore = onlyShowProcessBefore;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public String getCustomFilterJson() {
        return customFilterJson;
    }

    public void setCustomFilterJson(String customFilterJson) {
        this.customFilterJson = customFilterJson;
    }

    public String getDimFilterValueJson() {
        return dimFilterValueJson;
    }

    public void setDimFilterValueJson(String dimFilterValueJson) {
        this.dimFilterValueJson = dimFilterValueJson;
    }

    public boolean isOnlyShowProcessAfter() {
        return onlyShowProcessAfter;
    }

    public void setOnlyShowProcessAfter(boolean onlyShowProcessAfter) {
        this.onlyShowProcessAfter = onlyShowProcessAfter;
    }
}
