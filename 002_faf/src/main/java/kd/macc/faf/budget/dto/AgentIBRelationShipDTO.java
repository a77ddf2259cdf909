/*
 * Serializable holder that pairs the dimension definitions with their value rows, stored as one
 * map per row, and a row count. getAllDimNumbers returns the field numbers of the dimensions in
 * list order, so index i lines up with dimensions.get(i). rowCount is stored through its setter
 * and is never derived from dimensionsValue here.
 */
package kd.macc.faf.budget.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AgentIBRelationShipDTO implements Serializable {
	public static final long serialVersionUID = 1L;
	// 维度行数
	int rowCount = 0;
	// 各维度列表
	List<AgentIndexBudgetDTO> dimensions;
	// 维度值列表
	List<Map<String, Object>> dimensionsValue;

	/**
	 * 获取所有维度编码
	 *
	 * @return 维度编码数组
	 */
	public String[] getAllDimNumbers() {
		// Maps each dimension to its field number in list order; for example, dimensions numbered
		// "a" and "b" give ["a", "b"].
		String[] sourceDimNumberArr = getDimensions().stream().map(AgentIndexBudgetDTO::getFieldNumber)
				.collect(Collectors.toList()).toArray(new String[0]);
		String[] dimArr = new String[sourceDimNumberArr.length];
		// Copies the values into a second array of the same length and returns that array.
		System.arraycopy(sourceDimNumberArr, 0, dimArr, 0, sourceDimNumberArr.length);
		return dimArr;
	}

	/**
	 * 获取rowCount
	 */
	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * 获取各维度列表
	 *
	 * @return 各维度列表
	 */
	public List<AgentIndexBudgetDTO> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<AgentIndexBudgetDTO> dimensions) {
		this.dimensions = dimensions;
	}

	/**
	 * 获取维度值列表
	 *
	 * @return 维度值列表
	 */
	public List<Map<String, Object>> getDimensionsValue() {
		return dimensionsValue;
	}

	public void setDimensionsValue(List<Map<String, Object>> dimensionsValue) {
		this.dimensionsValue = dimensionsValue;
	}
}
