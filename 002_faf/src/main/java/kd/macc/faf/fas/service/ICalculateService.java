package kd.macc.faf.fas.service;

import java.util.Map;

import kd.macc.faf.fas.dto.FAFComparisonDTO;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * The index calculation service acts as a microservice, providing external computing capabilities.
 * 
 */
public interface ICalculateService {

	/**
 * Index and dimensional value two-dimensional service.
 * Parameters The index ID parameter enters organization ID parameter dimension ID, enumeration and value.
 * */
	@Deprecated
	default Map<String, Object> commit(Long pkValue, Long useOrgId, Map<Long, Object[]> params, FAFComparisonDTO dto) {
		// Always returns null. It is kept for the deprecated DTO-based signature.
		return null;
	};

	Map<String, Object> commit(Long pkValue, Long useOrgId, Map<Long, Object[]> params, Map<String, Object> comparison);

	/**
 * The index ID parameter input organization ID mixed parameters.
 * */
	Map<String, Object> commitMix(Long pkValue, Long useOrgId, Map<String, Object> mixParams);

	Map<String, Object> commit(FAFIndex fasIndex);

	/**
	 * Does nothing unless overridden. FAFAlgoxBaseService overrides it to commit its job session
	 * with the timeout in seconds.
	 */
	default void commit(int timeout) {
	};

	Map<String, Object> commit(FAFIndex fasIndex, int timeout);

}
