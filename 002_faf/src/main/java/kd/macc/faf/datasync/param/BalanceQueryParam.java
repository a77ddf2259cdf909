/*
 * Holds the parameters of a balance query. Selectors and group-by fields grow through add methods,
 * and accountAssgrp grows one account at a time. Ids and flags are plain getter and setter pairs.
 * toString renders the whole object as JSON through JSONUtils.
 */
package kd.macc.faf.datasync.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * invoke KD BalanceSearcher's POJO
 * <p>
 */
public class BalanceQueryParam implements Serializable{
    private static final long serialVersionUID = -3187127077159162955L;
    /**
     * 结构化查询参数----Selector子项集合<br>
     */
    private List<String> selectors = new ArrayList<String>();
    /**
     * 主维度ID，对应当前户查询的业务核算组织ID，如果为多业务主数据，则传递-1
     */
    private long orgId;
    /**
     * 业务单元ID列表
     */
    private long[] orgIds;
    /**
     * 账表ID
     */
    private long accountTableId;
    /**
     * 账簿类型ID
     */
    private long bookTypeId;
    /**
     * 账簿期间ID
     */
    private long periodId;
    /**
     * 币别
     */
    private long currencyId;
    /**
     * 科目对应的辅助资料类型值集合（此处的辅助资料类型不包括“币别”维度类型）
     */
    private Map<Long, List<Map<String, Long>>> accountAssgrp = new HashMap<Long, List<Map<String, Long>>>();
    /**
     * 指定需要汇总的维度集合
     */
    private List<String> groupBys = new ArrayList<String>();
    /**
     * 是否需要扣减【损益结转】
     */
    private boolean isSubstractPL = false;
    /**
     * 是否仅仅提取三大特殊科目【未分配利润】【主营业务收入】【损益汇总】
     */
    private boolean isSpecialAccount = true;

    /**
     * Returns the live list, not a copy. Changes the caller makes to it go into this query.
     */
    public List<String> getSelector() {
        return selectors;
    }

    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    /**
     * Despite the set prefix, this puts a single entry. A repeated account id replaces its earlier
     * list, and other accounts are kept.
     */
    public void setAccountAssgrp(Long accountId, List<Map<String, Long>> asstTypeValues) {
        this.accountAssgrp.put(accountId, asstTypeValues);
    }

    /**
     * Returns the live list, just as getSelector does.
     */
    public List<String> getGroupBy() {
        return groupBys;
    }

    public void addGroupBy(String groupBy) {
        this.groupBys.add(groupBy);
    }

    /**
     * Any serialization failure is rethrown as a KDException with systemError, so toString can
     * throw at runtime.
     */
    @Override public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    /**
     * Returns the stored array as is. It is null until setOrgIds is called.
     */
    public long[] getOrgIds() {
        return orgIds;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show up here.
     */
    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    /**
     * Defaults to false, so nothing is subtracted unless this is enabled.
     */
    public boolean isSubstractPL() {
        return isSubstractPL;
    }

    /**
     * The setter pair drops the is prefix, but it writes the field isSubstractPL.
     */
    public void setSubstractPL(boolean substractPL) {
        isSubstractPL = substractPL;
    }

    /**
     * Defaults to true, so this flag must be set to false explicitly to lift the restriction.
     */
    public boolean isSpecialAccount() {
        return isSpecialAccount;
    }

    public void setSpecialAccount(boolean specialAccount) {
        isSpecialAccount = specialAccount;
    }
}
