package kd.macc.faf.service.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 期间状态检测结果：所有组织期间组合都开启时为成功，否则列出处于关闭状态的记录
 */
public class PeriodCtrlResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private long analysisModelId;
	private boolean success = true;
	private String errorMsg;
	private List<RecordItem> closeItems = new ArrayList<>();

	public long getAnalysisModelId() {
		return analysisModelId;
	}

	public void setAnalysisModelId(long analysisModelId) {
		this.analysisModelId = analysisModelId;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public List<RecordItem> getCloseItems() {
		return closeItems;
	}

	public void setCloseItems(List<RecordItem> closeItems) {
		this.closeItems = closeItems;
	}
}
