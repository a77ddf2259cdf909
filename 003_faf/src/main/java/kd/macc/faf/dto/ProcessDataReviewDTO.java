/*
 * Mutable parameter holder whose only constructor fixes type, while every other field is a boxed
 * type left null until its setter runs, so readers must handle null for ids, names and both flags.
 * Getters and setters are plain pass-throughs with no validation or defaults.
 */
package kd.macc.faf.dto;

public class ProcessDataReviewDTO {

    private String type;
    private Long analysisModelId;

    private Long summaryId;
    private Long detailId;
    private Long timeStamp;
    private Long subExecLogId;

    private String analysisName;
    private String analysisModelName;
    /**
     * Exposed through getNeedColor/setNeedColor rather than a name matching the field; being
     * Boolean, null means the flag was never set.
     */
    private Boolean isNeedColor;
    private Boolean showNumber;

    /**
     * type is the only value required up front, e.g. new ProcessDataReviewDTO("x") leaves
     * analysisModelId, summaryId and the rest null.
     */
    public ProcessDataReviewDTO(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public void setAnalysisModelId(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public Long getDetailId() {
        return detailId;
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Long getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(Long subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public String getAnalysisName() {
        return analysisName;
    }

    public void setAnalysisName(String analysisName) {
        this.analysisName = analysisName;
    }

    public String getAnalysisModelName() {
        return analysisModelName;
    }

    public void setAnalysisModelName(String analysisModelName) {
        this.analysisModelName = analysisModelName;
    }

    public Boolean getNeedColor() {
        return isNeedColor;
    }

    public void setNeedColor(Boolean needColor) {
        isNeedColor = needColor;
    }

    public Boolean getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(Boolean showNumber) {
        this.showNumber = showNumber;
    }

}
