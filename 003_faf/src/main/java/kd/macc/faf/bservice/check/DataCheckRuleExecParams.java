/*
 * Serializable parameter bag for running data check rules: the model record, organisations, rules,
 * periods, run mode and whether to send a message. The batch number is made lazily from the clock
 * and then kept, the run mode setter also rebuilds a one-element filter set, and the operator is
 * read from the current request each time rather than stored.
 */
package kd.macc.faf.bservice.check;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;

/**
 * 数据校验规则执行参数封装
 */
public class DataCheckRuleExecParams implements Serializable {

    private static final long serialVersionUID = -7800578332549148841L;
    private final Set<String> filterRunMode = new HashSet<>();
    private volatile String batchNo;
    private String runmode;
    private Long modelPkvalue;//单据id
    private List<Long> orgList;//组织列表
    private List<Long> dataCheckRuleList;//规则id列表
    private List<Long> periodList;//期间列表
    private Boolean sendMessage = Boolean.FALSE;

    /**
     * 生成批次号
     *
     * @return 批次号yyyyMMddHHmmssSSSSSS
     */
    public String getBatchNo() {
        // Double-checked locking on the volatile field: the first caller formats the current time
        // into a 20-digit number, with milliseconds padded to six digits (45 ms gives "000045"),
        // and later calls reuse it. The lock is class-wide, so first calls on all instances wait
        // on each other.
        if (batchNo == null) {
            synchronized (DataCheckRuleExecParams.class) {
                if (batchNo == null) {
                    batchNo = (new SimpleDateFormat("yyyyMMddHHmmssSSSSSS")).format(new Date());
                }
            }
        }
        return batchNo;

    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getModelPkvalue() {
        return modelPkvalue;
    }

    public void setModelPkvalue(Long modelPkvalue) {
        this.modelPkvalue = modelPkvalue;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public List<Long> getDataCheckRuleList() {
        // Null becomes an immutable empty list, so callers can iterate without a null check.
        if (dataCheckRuleList == null) {
            return Collections.emptyList();
        }
        return dataCheckRuleList;
    }

    public void setDataCheckRuleList(List<Long> dataCheckRuleList) {
        this.dataCheckRuleList = dataCheckRuleList;
    }

    public List<Long> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Long> periodList) {
        this.periodList = periodList;
    }

    public String getRunmode() {
        return runmode;
    }

    public void setRunmode(String runmode) {
        this.runmode = runmode;
        // Keeps filterRunMode holding exactly the latest run mode, replacing any earlier one.
        this.filterRunMode.clear();
        this.filterRunMode.add(runmode);
    }

    public Set<String> getFilterRunMode() {
        return filterRunMode;
    }

    public Long getOperator() {
        return RequestContext.get().getCurrUserId();
    }


    public Boolean getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(Boolean sendMessage) {
        this.sendMessage = sendMessage;
    }
}
