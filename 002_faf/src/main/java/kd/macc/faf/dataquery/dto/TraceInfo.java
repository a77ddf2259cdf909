/*
 * Collects the outcome of one trace: the source entity and ID, the target entity and the QFilter
 * list that selects the target rows, an execution time, a message and a merge flag. Success is
 * derived rather than stored: isTraceSuccess is true only when an execution time was set and at
 * least one target filter is present.
 */
package kd.macc.faf.dataquery.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

public class TraceInfo {
    // 追溯附加信息，用于合并追溯成功以及追溯失败的原因
    private String traceMessage;

    // 追溯执行时间，有追溯信息则应该有执行时间
    private Long execTime;

    // 源头表
    private String sourceEntityname;

    // 是否合并追溯结果
    private boolean mergeData;

    private Long sourceId;

    private String targetEntityname;

    /**
     * Starts as an empty mutable list so callers can add filters to the list returned by
     * getTargetQfilters without setting one first.
     */
    private List<QFilter> targetQfilters = new ArrayList<>();

    public Long getExecTime() {
        return execTime;
    }

    public void setExecTime(Long execTime) {
        this.execTime = execTime;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getTargetEntityname() {
        return targetEntityname;
    }

    public void setTargetEntityname(String targetEntityname) {
        this.targetEntityname = targetEntityname;
    }

    public List<QFilter> getTargetQfilters() {
        return targetQfilters;
    }

    public void setTargetQfilters(List<QFilter> targetQfilters) {
        this.targetQfilters = targetQfilters;
    }

    public boolean isTraceSuccess() {
        // Example: execTime 120 with one filter gives true; execTime null, or an empty filter
        // list, gives false, and when execTime is null the && skips the list check.
        return getExecTime() != null && !getTargetQfilters().isEmpty();
    }

    public String getSourceEntityname() {
        return sourceEntityname;
    }

    public void setSourceEntityname(String sourceEntityname) {
        this.sourceEntityname = sourceEntityname;
    }


    public String getTraceMessage() {
        // A null message falls back to the localized text for no related record being traced, so
        // callers get a default text instead of null; an explicitly set empty string is returned
        // as it is.
        if (traceMessage == null) {
            return ResManager.loadKDString("追溯不到相关的记录", "TraceInfo_0", "macc-faf-business", new Object[0]);
        }
        return traceMessage;
    }

    public void setTraceMessage(String traceMessage) {
        this.traceMessage = traceMessage;
    }

    public void setMergeData(boolean mergeData) {
        this.mergeData = mergeData;
    }

    public boolean isMergeData() {
        return mergeData;
    }

}
