package kd.macc.faf.fas.service;

import java.util.Map;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.func.FAFIdToNameMapFunction;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.macc.faf.fas.index.model.FAFIndex;

public abstract class FAFAlgoBaseService extends FAFCalcBaseService {

	/**
	 * calculate index data
	 * 
	 * @param context comparison context
	 * @return return pure data
	 */
	public abstract DataSet calculate(IComparison context);

	/**
	 * The source DataSet is closed in finally, so the result must be cached before returning. Null
	 * from calculate is returned as null.
	 */
	@Override
	protected Map<String, Object> execute(FAFIndex fasIndex, int timeout) {
		DataSet dataSet = null;
		try {
			dataSet = removeLinkRow(calculate(fasIndex));
			if (dataSet == null) {
				return null;
			}
			// Only requests from "qing" get dimension ids replaced by names. Names are looked up
			// only for the ids present in this result.
			if ("qing".equals(fasIndex.getRequestSource())) {
				Map<String, Map<Object, String>> namesMap = loadDimensionNames(dataSet, fasIndex);
				dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(
						new FAFIdToNameMapFunction(dataSet.getRowMeta(), fasIndex.getOrgNumber(), namesMap)));
			}
			// Caching must happen before the finally block closes dataSet. The cache id then stays
			// valid for the CacheHint timeout.
			CachedDataSet cache = dataSet.cache(getCacheHint(fasIndex));
			return buildResult(fasIndex, cache.getRowMeta(), cache.getCacheId());
		} catch (Exception ex) {
			throw FAFUtils.bizExption(ex);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	protected DataSet removeLinkRow(DataSet result) {
		//Remove the temporary field _link to link the index layer
		if (result == null) {
			return result;
		}
		if (result.getRowMeta().getField(_link, false) != null) {
			result = result.removeFields(new String[] { _link });
		}
		return result;
	}

	protected DataSet addLinkRow(DataSet result) {
		//If the current index only has one field, add a temporary field to link the index levels
		String[] fieldNames = result.getRowMeta().getFieldNames();
		// A single-field result gains a constant "1" _link column placed first, e.g. [amount]
		// becomes [_link, amount], so index levels can be linked.
		if (fieldNames.length == 1) {
			result = result.addFields(new String[] { "1" }, new String[] { _link }).select(
					new String[] { _link, fieldNames[0] });
		}
		return result;
	}
}
