/*
 * Holds the parameters for one independently analysed group of an agent index's dimension
 * attribution. Raw ids as received sit next to resolved objects. The ids are the index ids,
 * analysis dimension ids, org ids, period ids and filter groups. The resolved objects are the
 * referenced and budget FAFIndex, dimension descriptors keyed by id, and the org and period
 * dimensions. Nothing here resolves or checks anything: every field starts null and is filled
 * through setters, so a reader of a resolved field gets null until other code has set it.
 */
package kd.macc.faf.fas.mservice.dto;

import java.util.List;
import java.util.Map;

import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.model.AdtributorDimension;

/**
 * 智能体指标维度归因分析参数
 *
 */
public class AgentIndexParamGroup {

	/**
	 * 智能体指标id
	 */
	private Long agentIndexId;

	/**
	 * 对应的引用指标
	 */
	private Long fasIndexId;

	/**
	 * 对应的预算指标
	 */
	private Long budgetIndexId;

	/**
	 * 分析维度
	 */
	private List<Long> analysisDimIds;

	/**
	 * 维度 - 组织
	 */
	private List<Long> orgIds;

	/**
	 * 维度 - 会计期间
	 */
	private List<Long> periodIds;

	/**
	 * 智能体过滤维度范围
	 */
	private List<DimensionGroup> dimGroups;

	/**
	 * key: 维度id
	 */
	private Map<Long, AdtributorDimension> agentIndexDimensions;

	/**
	 * 引用指标
	 */
	private FAFIndex fasIndex;

	/**
	 * 预算指标
	 */
	private FAFIndex budgetFasIndex;

	/**
	 * 分析维度
	 */
	private Map<Long, AdtributorDimension> analysisDims;

	/**
	 * 维度 - 组织
	 */
	private AdtributorDimension orgDimension;

	/**
	 * 维度 - 会计期间
	 */
	private AdtributorDimension periodDimension;

	public Long getAgentIndexId() {
		return agentIndexId;
	}

	public void setAgentIndexId(Long agentIndexId) {
		this.agentIndexId = agentIndexId;
	}

	public Long getFasIndexId() {
		return fasIndexId;
	}

	public void setFasIndexId(Long fasIndexId) {
		this.fasIndexId = fasIndexId;
	}

	public Long getBudgetIndexId() {
		return budgetIndexId;
	}

	public void setBudgetIndexId(Long budgetIndexId) {
		this.budgetIndexId = budgetIndexId;
	}

	public List<Long> getAnalysisDimIds() {
		return analysisDimIds;
	}

	/**
	 * analysisDimIds and analysisDims are separate fields; setting one never updates the other, so
	 * whoever fills the group must keep them matching.
	 */
	public void setAnalysisDimIds(List<Long> analysisDimIds) {
		this.analysisDimIds = analysisDimIds;
	}

	public List<Long> getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(List<Long> orgIds) {
		this.orgIds = orgIds;
	}

	public List<Long> getPeriodIds() {
		return periodIds;
	}

	public void setPeriodIds(List<Long> periodIds) {
		this.periodIds = periodIds;
	}

	public List<DimensionGroup> getDimGroups() {
		return dimGroups;
	}

	public void setDimGroups(List<DimensionGroup> dimGroups) {
		this.dimGroups = dimGroups;
	}

	public Map<Long, AdtributorDimension> getAgentIndexDimensions() {
		return agentIndexDimensions;
	}

	/**
	 * Keyed by dimension id; no link to analysisDims or to the id lists is enforced, and the map
	 * is stored by reference rather than copied.
	 */
	public void setAgentIndexDimensions(Map<Long, AdtributorDimension> agentIndexDimensions) {
		this.agentIndexDimensions = agentIndexDimensions;
	}

	public FAFIndex getFasIndex() {
		return fasIndex;
	}

	public void setFasIndex(FAFIndex fasIndex) {
		this.fasIndex = fasIndex;
	}

	public FAFIndex getBudgetFasIndex() {
		return budgetFasIndex;
	}

	public void setBudgetFasIndex(FAFIndex budgetFasIndex) {
		this.budgetFasIndex = budgetFasIndex;
	}

	public Map<Long, AdtributorDimension> getAnalysisDims() {
		return analysisDims;
	}

	/**
	 * Stored by reference, so later changes the caller makes to this map show through the getter.
	 */
	public void setAnalysisDims(Map<Long, AdtributorDimension> analysisDims) {
		this.analysisDims = analysisDims;
	}

	public AdtributorDimension getOrgDimension() {
		return orgDimension;
	}

	/**
	 * The organization dimension is set apart from orgIds, which hold the selected organization
	 * values; the two must describe the same dimension.
	 */
	public void setOrgDimension(AdtributorDimension orgDimension) {
		this.orgDimension = orgDimension;
	}

	public AdtributorDimension getPeriodDimension() {
		return periodDimension;
	}

	/**
	 * Same pattern as the organization dimension: periodIds holds the selected accounting periods,
	 * and this setter stores the dimension descriptor separately.
	 */
	public void setPeriodDimension(AdtributorDimension periodDimension) {
		this.periodDimension = periodDimension;
	}
}
