package kd.macc.faf.bservice.index;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.macc.faf.fas.enums.IndexModelPeriodType;

/**
 * 指标模型取数参数：指标模型、组织、期间（或日期范围）
 */
public class IndexModelSyncDataExecParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestId;
    private Object pkvalue;
    private List<Long> orgList;
    private IndexModelPeriodType periodType;
    private List<Long> periodList;
    private Date startDate;
    private Date endDate;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Object getPkvalue() {
        return pkvalue;
    }

    public void setPkvalue(Object pkvalue) {
        this.pkvalue = pkvalue;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public IndexModelPeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(IndexModelPeriodType periodType) {
        this.periodType = periodType;
    }

    public List<Long> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Long> periodList) {
        this.periodList = periodList;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
