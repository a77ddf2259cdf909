/*
 * Feeds rows from a consolidation-report query into an algo data set. createIterator sends the
 * request as JSON to the OlapDataQueryMsService queryData service along with the model number.
 * Each returned row is reordered into rowMeta's field order. Every field except the last is
 * located by name among the response's dimensions, and the last field takes the column just after
 * them. Any failure is rethrown as a KDBizException naming the data source number.
 */
package kd.macc.faf.datasync.exec.input.bcm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.faf.common.FAFUtils;

/**
 * 报表取数
 */
public class BCMCustomizedInput implements CustomizedInput {

	private static final long serialVersionUID = 2902978845120188795L;
	private static final Log logger = LogFactory.getLog(BCMCustomizedInput.class);

	private final BcmApiRequest request;
	private final RowMeta rowMeta;

	public BCMCustomizedInput(RowMeta rowMeta, BcmApiRequest request) {
		this.rowMeta = rowMeta;
		this.request = request;
		String jsonParam = SerializationUtils.toJsonString(request);
		logger.info("[faf] bcm queryData new : {}", jsonParam);
	}

	@Override
	public Iterator<Object[]> createIterator() {
		try {
			String jsonParam = SerializationUtils.toJsonString(request);
			logger.info("[faf] bcm queryData jsonParam: {}", jsonParam);
			@SuppressWarnings("unchecked")
			Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "bcm",
					"OlapDataQueryMsService", "queryData", new Object[] { request.getModelNum(), jsonParam });
			// Anything other than Boolean.TRUE, including a missing flag, counts as failure. The
			// exception thrown here is caught below and wrapped again.
			if (!Objects.equals(Boolean.TRUE, res.get("success"))) {
				logger.info("[faf] bcm queryData fail: {}", SerializationUtils.toJsonString(res));
				throw new KDBizException(String.format(
						ResManager.loadKDString("合并报表数据源（%1$s）中，%2$s",
								"BCMCustomizedInput_0", "macc-faf-business", new Object[0]),
						request.getDataSourceNumber(), res.get("message")));
			}
			Map<String, Object> data = FAFUtils.cast(res.get("data"));
			Collection<String> dimensions = FAFUtils.cast(data.get("dimension"));
			logger.info("[faf] bcm queryData success,dimensions: {}", dimensions);
			Map<String, Integer> indexMap = new HashMap<>(dimensions.size());
			int pos = 0;
			// Each dimension name maps to its column position. If a name appears twice, the later
			// position wins.
			for (String dimension : dimensions) {
				indexMap.put(dimension, pos);
				pos++;
			}
			String[] fieldNames = rowMeta.getFieldNames();
			Integer[] indexs = new Integer[fieldNames.length];
			// 最后一个是metric指标字段
			for (int i = 0; i < fieldNames.length - 1; i++) {
				// A field with no matching dimension gets -1, so it stays null in every output
				// row.
				indexs[i] = indexMap.getOrDefault(fieldNames[i], -1);
			}
			// For example, dimensions [Entity, Account] and fields [Account, Entity, Other,
			// amount] give indexes [1, 0, -1, 2].
			indexs[fieldNames.length - 1] = dimensions.size();
			List<List<Object>> datas = FAFUtils.cast(data.get("datas"));
			// Results under 30 rows are logged in full. Larger results are logged by row count
			// only.
			if (datas.size() < 30) {
				logger.info("[faf] bcm queryData success,res: {}", SerializationUtils.toJsonString(res));
			} else {
				logger.info("[faf] bcm queryData success,res datas size: {}", datas.size());
			}
			// Rows are converted lazily as the iterator is consumed, so anything thrown during
			// that conversion surfaces outside this try block.
			return datas.stream().map(inputArr -> {
				Object[] outArr = new Object[indexs.length];
				for (int j = 0; j < indexs.length; j++) {
					if (indexs[j] >= 0) {
						outArr[j] = inputArr.get(indexs[j]);
					}
				}
				return outArr;
			}).iterator();
		} catch (Exception ex) {
			logger.info("[faf] bcm queryData Exception:", ex);
			String message = String.format(
					ResManager.loadKDString("合并报表数据源（%1$s）中，%2$s",
							"BCMCustomizedInput_0", "macc-faf-business", new Object[0]),
					request.getDataSourceNumber(), ex.getMessage());
			// The caught exception is kept as the cause. The message uses the same localized
			// template as the failure branch.
			throw new KDBizException(ex, new ErrorCode("bcm_querydata_1001", message), new Object[0]);
		}
	}

	/**
	 * There is nothing to release, because the whole query result is already held in memory.
	 */
	@Override
	public void close() {

	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

}
