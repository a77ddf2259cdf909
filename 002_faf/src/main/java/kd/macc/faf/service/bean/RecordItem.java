package kd.macc.faf.service.bean;

import java.io.Serializable;

/**
 * 期间管理记录的检测项：记录id、组织、期间及其开启状态
 */
public class RecordItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object id;
	private long orgId;
	private long periodId;
	private boolean openStatus;

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public boolean isOpenStatus() {
		return openStatus;
	}

	public void setOpenStatus(boolean openStatus) {
		this.openStatus = openStatus;
	}
}
