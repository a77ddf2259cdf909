/*
 * Feeds general-ledger balance rows into an algo data set. createIterator fetches balances for the
 * request through GlServiceHelper.getBalance and turns each returned map into an array in
 * rowMeta's field order, looking values up by field name. Any exception during the fetch or setup
 * is rethrown as a KDBizException whose message names the balance data source's form id.
 */
package kd.macc.faf.datasync.exec.input.glbalance;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.datasync.param.BalanceQueryParam;
import kd.macc.faf.datasync.util.GlServiceHelper;
import kd.macc.faf.enums.DataSourceTypeEnum;

public class GlBalanceCustomizedInput implements CustomizedInput {

	private static final Log logger = LogFactory.getLog(GlBalanceCustomizedInput.class);
	private static final long serialVersionUID = -8605971295975059167L;

	private final BalanceQueryParam request;
	private final RowMeta rowMeta;

	public GlBalanceCustomizedInput(RowMeta rowMeta, BalanceQueryParam request) {
		this.rowMeta = rowMeta;
		this.request = request;
		String jsonParam = SerializationUtils.toJsonString(request);
		logger.info("[faf] GlBalance queryData new : {}", jsonParam);
	}

	@Override
	public Iterator<Object[]> createIterator() {
		try {
			String jsonParam = SerializationUtils.toJsonString(request);
			logger.info("[faf] GlBalance queryData jsonParam: {}", jsonParam);
			List<Map<String, Object>> res = GlServiceHelper.getBalance(request);
			if (CollectionUtils.isNotEmpty(res)) {
				logger.info("[faf] bcm queryData retrun: {}", res.size());
				String[] fieldNames = rowMeta.getFieldNames();
				final int fieldLength = fieldNames.length;
				// For example, fields [account, period, amount] and row {account: 1001, amount:
				// 50} give [1001, the request's period id, 50]. A field that is absent from the
				// map becomes null.
				return res.stream().map(inputArr -> {
					Object[] outArr = new Object[fieldLength];
					for (int i = 0; i < fieldLength; i++) {
						// The period column is never read from the row, so every output row
						// carries the queried period id.
						if ("period".equals(fieldNames[i])) {
							outArr[i] = request.getPeriodId();
						} else {
							outArr[i] = inputArr.get(fieldNames[i]);
						}
					}
					return outArr;
				}).iterator();
			}
		} catch (Exception ex) {
			logger.info("[faf] GlBalance queryData Exception:", ex);
			String message = String.format(
					ResManager.loadKDString("科目余额表数据源（%1$s）中，%2$s",
							"GlBalanceCustomizedInput_0", "macc-faf-business", new Object[0]),
					DataSourceTypeEnum.GLBALANCE.getFormId(), ex.getMessage());
			// The original exception is kept as the cause, so its stack trace stays in the
			// exception chain.
			throw new KDBizException(ex, new ErrorCode("glBalance_querydata_1001", message), new Object[0]);
		}
		// This is reached only when the service returns no rows.
		return Collections.emptyIterator();
	}

	/**
	 * There is nothing to release, because the fetched balances are already held in memory.
	 */
	@Override
	public void close() {

	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

}
