/*
 * Holds the serializable parameters of one data-sync run: organisations, periods, time range,
 * filters, flags and free-form extras. Collections are created on first get and returned live, so
 * callers fill them in place. The first period ID also drives a lazily loaded, cached period
 * number.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.TimeTypeEnum;

public class DataSyncParams implements Serializable {

	private static final long serialVersionUID = -3427836709756664553L;

	/**
	 * Free-form extras in insertion order; getExts hands out this same map for in-place edits.
	 */
	private final Map<String, Object> ext;
	private Set<Long> orgIdSet;
	private Set<Long> periodIdSet;
	private String timeType;
	private Date startDate;
	private Date endDate;
	private Boolean execCalc;
	private List<QFilter> qFilters;
	private Boolean groupSplit;
	private Boolean onlyCalc;

	private Integer period;

	public DataSyncParams() {
		this.ext = new LinkedHashMap<>();
		// Defaults: calculation runs, no group split, not calc-only, and the time type is period.
		this.execCalc = Boolean.TRUE;
		this.groupSplit = Boolean.FALSE;
		this.onlyCalc = Boolean.FALSE;
		this.timeType = TimeTypeEnum.PERIOD.getCode();
	}

	public Map<String, Object> getExts() {
		return ext;
	}

	public Set<Long> getOrgIdSet() {
		if (orgIdSet == null) {
			orgIdSet = new HashSet<>();
		}
		return orgIdSet;
	}

	public void setOrgIdSet(Set<Long> orgIdSet) {
		this.orgIdSet = orgIdSet;
	}

	public Set<Long> getPeriodIdSet() {
		if (periodIdSet == null) {
			// Insertion order decides which ID getPeriodId and loadPeriod treat as the first one.
			// A set passed to setPeriodIdSet may not keep that order.
			this.periodIdSet = new LinkedHashSet<>();
		}
		return periodIdSet;
	}

	public void setPeriodIdSet(Set<Long> periodIdSet) {
		this.periodIdSet = periodIdSet;
	}

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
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

	public Boolean getExecCalc() {
		return execCalc;
	}

	public void setExecCalc(Boolean execCalc) {
		this.execCalc = execCalc;
	}

	public Boolean getGroupSplit() {
		return groupSplit;
	}

	public void setGroupSplit(Boolean groupSplit) {
		this.groupSplit = groupSplit;
	}

	public Boolean getOnlyCalc() {
		return onlyCalc;
	}

	public void setOnlyCalc(Boolean onlyCalc) {
		this.onlyCalc = onlyCalc;
	}

	public List<QFilter> getqFilters() {
		if (qFilters == null) {
			qFilters = new ArrayList<>();
		}
		return qFilters;
	}

	public void setqFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	/**
	 * 获取第一个周期ID，没有周期时返回null
	 */
	public Long getPeriodId() {
		Set<Long> periodIdSet = getPeriodIdSet();
		Iterator<Long> iterator = periodIdSet.iterator();
		if (iterator.hasNext()) {
			return iterator.next();
		} else {
			return null;
		}
	}

	/**
	 * Cached after the first successful load, so period IDs changed later are not reflected. For
	 * an adjustment period the value stays null and the lookup repeats on every call.
	 */
	public Integer getPeriodInteger() {
		if (period == null) {
			loadPeriod();
		}
		return period;
	}

	private void loadPeriod() {
		Set<Long> periodIdSet = getPeriodIdSet();
		Iterator<Long> iterator = periodIdSet.iterator();
		if (iterator.hasNext()) {
			Long periodId = iterator.next();
			DynamicObject bdPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
			// Only a non-adjustment period sets the value. Its number must parse as an integer,
			// such as "3", or Integer.valueOf throws NumberFormatException.
			if (!bdPeriod.getBoolean("isadjustperiod")) {
				// 非调整期
				period = Integer.valueOf(bdPeriod.getString("number"));
			}
		}
	}

	/**
	 * 构建检索参数，当前返回空列表
	 */
	public List<QFilter> createParamsQfilter() {
		// Separate from getqFilters: every call returns a new, empty list.
		return new ArrayList<>();
	}

}
