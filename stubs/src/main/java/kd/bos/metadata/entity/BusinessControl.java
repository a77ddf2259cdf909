// Stand-in for the Kingdee Cosmic platform's BusinessControl: the business switches of an entity (Qing analysis, import).
package kd.bos.metadata.entity;

public class BusinessControl {

    private boolean qingAnalysis;
    private boolean enableImport;

    public boolean isQingAnalysis() {
        return qingAnalysis;
    }

    public void setQingAnalysis(boolean qingAnalysis) {
        this.qingAnalysis = qingAnalysis;
    }

    public boolean isEnableImport() {
        return enableImport;
    }

    public void setEnableImport(boolean enableImport) {
        this.enableImport = enableImport;
    }

}
