/*
 * Describes one filter on a dimension: the dimension id, a comparison rule given as a string, and
 * the list of values that rule applies to. Nothing here checks or interprets the rule.
 */
package kd.macc.faf.fas.mservice.dto;

import java.util.List;

/**
 * 过滤维度值
 *
 */
public class DimensionGroup {

	/**
	 * 维度id
	 */
	private Long dimId;

	/**
	 * 比较规则
	 */
	private String compare;

	/**
	 * 条件值
	 */
	private List<Object> dimValues;

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

	public String getCompare() {
		return compare;
	}

	public void setCompare(String compare) {
		this.compare = compare;
	}

	public List<Object> getDimValues() {
		return dimValues;
	}

	public void setDimValues(List<Object> dimValues) {
		this.dimValues = dimValues;
	}
}
