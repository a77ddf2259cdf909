package kd.macc.faf.fas.mservice.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分析智能体指标的结果：成功时为每组指标的归因结果，失败时为错误信息（按 getter 序列化为 JSON 返回）
 */
public class AnalysisAgentIndexOutput {

	private final boolean success;

	private final String errorMsg;

	private final List<Map<String, Object>> results = new ArrayList<>();

	public AnalysisAgentIndexOutput() {
		this.success = true;
		this.errorMsg = null;
	}

	public AnalysisAgentIndexOutput(String errorMsg) {
		this.success = false;
		this.errorMsg = errorMsg;
	}

	public void addResult(Map<String, Object> result) {
		this.results.add(result);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public List<Map<String, Object>> getResults() {
		return results;
	}
}
