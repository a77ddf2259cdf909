package kd.macc.faf.summary;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.macc.faf.algox.FAFJoinLinkInfo;

/**
 * 累计度量汇总计算的参数（见 FAFSummaryCalculateGroupReduceFunction）
 */
public class FAFSummaryCalculateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 期间：键为“年度_期间号” */
    private Map<String, FAFBdPeriodInfo> bdPeriodMap;
    /** 与期间附加表的关联（期间字段、排序字段） */
    private FAFJoinLinkInfo link;
    /** 结果的全部字段，度量字段在最后 */
    private List<String> fields;
    private List<String> measureFields;
    /** 需要累计计算的度量 */
    private List<String> calculateMeasures;
    /** 计算度量在结果中的起始下标 */
    private int calculateStartIndex;
    /** 计算度量 -> 取值的关联度量 */
    private Map<String, String> linkMeasureMap;
    /** 计算度量 -> 决定累计区间的期间属性（如年度、季度） */
    private Map<String, String> refDimensionPropMap;

    public Map<String, FAFBdPeriodInfo> getBdPeriodMap() {
        return bdPeriodMap;
    }

    public void setBdPeriodMap(Map<String, FAFBdPeriodInfo> bdPeriodMap) {
        this.bdPeriodMap = bdPeriodMap;
    }

    public FAFJoinLinkInfo getLink() {
        return link;
    }

    public void setLink(FAFJoinLinkInfo link) {
        this.link = link;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getMeasureFields() {
        return measureFields;
    }

    public void setMeasureFields(List<String> measureFields) {
        this.measureFields = measureFields;
    }

    public List<String> getCalculateMeasures() {
        return calculateMeasures;
    }

    public void setCalculateMeasures(List<String> calculateMeasures) {
        this.calculateMeasures = calculateMeasures;
    }

    public int getCalculateStartIndex() {
        return calculateStartIndex;
    }

    public void setCalculateStartIndex(int calculateStartIndex) {
        this.calculateStartIndex = calculateStartIndex;
    }

    public Map<String, String> getLinkMeasureMap() {
        return linkMeasureMap;
    }

    public void setLinkMeasureMap(Map<String, String> linkMeasureMap) {
        this.linkMeasureMap = linkMeasureMap;
    }

    public Map<String, String> getRefDimensionPropMap() {
        return refDimensionPropMap;
    }

    public void setRefDimensionPropMap(Map<String, String> refDimensionPropMap) {
        this.refDimensionPropMap = refDimensionPropMap;
    }
}
