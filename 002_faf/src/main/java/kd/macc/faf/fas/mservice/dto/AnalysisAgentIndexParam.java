/*
 * Top-level request for analysing an agent index: the attribution type as both string and enum,
 * top-N limits for dimensions and dimension values, and one parameter group per independently
 * analysed index set.
 */
package kd.macc.faf.fas.mservice.dto;

import java.util.List;

import kd.macc.faf.enums.AdtributorTypeEnum;

/**
 * 分析智能体指标的参数
 */
public class AnalysisAgentIndexParam {

	/**
	 * 归因的类型【指标 / 预算】
	 */
	private String adtriType;

	/**
	 * Kept alongside the string type; neither setter fills the other, so callers must set both or
	 * convert between them.
	 */
	private AdtributorTypeEnum adtriTypeEnum;

	/**
	 * 归因的Top N维度
	 */
	private Integer dimTopN;

	/**
	 * 归因的Top N维度值
	 */
	private Integer dimValueTopN;

	/**
	 * 智能体的多组指标的分析参数，每组指标相互独立分析
	 */
	private List<AgentIndexParamGroup> paramGroups;

	public String getAdtriType() {
		return adtriType;
	}

	public void setAdtriType(String adtriType) {
		this.adtriType = adtriType;
	}

	public AdtributorTypeEnum getAdtriTypeEnum() {
		return adtriTypeEnum;
	}

	public void setAdtriTypeEnum(AdtributorTypeEnum adtriTypeEnum) {
		this.adtriTypeEnum = adtriTypeEnum;
	}

	/**
	 * Returns 3 when unset; any other value, including zero or a negative, is returned unchanged.
	 */
	public Integer getDimTopN() {
		if (dimTopN == null) {
			return 3;
		}
		return dimTopN;
	}

	public void setDimTopN(Integer dimTopN) {
		this.dimTopN = dimTopN;
	}

	/**
	 * Same default rule as the dimension limit: null yields 3, anything else passes through as
	 * set.
	 */
	public Integer getDimValueTopN() {
		if (dimValueTopN == null) {
			return 3;
		}
		return dimValueTopN;
	}

	public void setDimValueTopN(Integer dimValueTopN) {
		this.dimValueTopN = dimValueTopN;
	}

	public List<AgentIndexParamGroup> getParamGroups() {
		return paramGroups;
	}

	public void setParamGroups(List<AgentIndexParamGroup> paramGroups) {
		this.paramGroups = paramGroups;
	}
}
