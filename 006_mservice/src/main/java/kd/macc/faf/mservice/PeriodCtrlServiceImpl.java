/*
 * Exposes period opening and closing, period checks and control-record creation as a service. Each
 * method hands its arguments to the matching static method of PeriodServiceHelper and wraps the
 * returned value in a ServiceResult. The class holds no fields, so no state is shared between
 * calls.
 */
package kd.macc.faf.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.mservice.result.ServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.macc.faf.service.PeriodServiceHelper;

/**
 * Every result is created with ResultCodeEnum.SUCCESS before the helper runs. If the helper
 * throws, no ServiceResult is returned and the exception propagates to the caller, so a failure
 * never shows up as a result code from this class.
 */
public class PeriodCtrlServiceImpl implements PeriodCtrlService {

	@Override
	public ServiceResult<Boolean> openPeriod(long pkid) {
		ServiceResult<Boolean> rst = new ServiceResult<Boolean>(ResultCodeEnum.SUCCESS);
		rst.setData(PeriodServiceHelper.openPeriod(pkid));
		return rst;
	}

	@Override
	public ServiceResult<Boolean> closePeriod(long pkid) {
		ServiceResult<Boolean> rst = new ServiceResult<Boolean>(ResultCodeEnum.SUCCESS);
		rst.setData(PeriodServiceHelper.closePeriod(pkid));
		return rst;
	}

	@Override
	public ServiceResult<Boolean> checkSingle(long analysisModelId, long orgId, long periodId) {
		ServiceResult<Boolean> rst = new ServiceResult<Boolean>(ResultCodeEnum.SUCCESS);
		rst.setData(PeriodServiceHelper.checkSingle(analysisModelId, orgId, periodId));
		return rst;
	}

	@Override
	public ServiceResult<Object> batchCheckPeriod(long analysisModelId, List<Long> orgIds, List<Long> periodIds) {
		ServiceResult<Object> rst = new ServiceResult<Object>(ResultCodeEnum.SUCCESS);
		// Passes false as the final flag to the helper, the same flag that the three-argument
		// batchCheckPeriodByPair overload lets callers choose.
		rst.setData(PeriodServiceHelper.batchCheckPeriod(analysisModelId, orgIds, periodIds, false));
		return rst;
	}

	@Override
	public ServiceResult<Object> batchCheckPeriodByPair(long analysisModelId, List<Map<Long, Long>> listPair) {
		ServiceResult<Object> rst = new ServiceResult<Object>(ResultCodeEnum.SUCCESS);
		// Fixes isCheckAfter to false, so this call behaves exactly like the next overload called
		// with false.
		rst.setData(PeriodServiceHelper.batchCheckPeriodByPair(analysisModelId, listPair, false));
		return rst;
	}
	
	@Override
	public ServiceResult<Object> batchCheckPeriodByPair(long analysisModelId, List<Map<Long, Long>> listPair, boolean isCheckAfter) {
		ServiceResult<Object> rst = new ServiceResult<Object>(ResultCodeEnum.SUCCESS);
		rst.setData(PeriodServiceHelper.batchCheckPeriodByPair(analysisModelId, listPair, isCheckAfter));
		return rst;
	}

	@Override
	public ServiceResult<Object> createCtrlRecord(long analysisSystemId, long analysisModelId, long orgId,
			long periodId, String periodFormId) {
		ServiceResult<Object> rst = new ServiceResult<Object>(ResultCodeEnum.SUCCESS);
		// The helper's return value goes into the result typed as Object, so callers must cast the
		// data themselves.
		rst.setData(PeriodServiceHelper.createCtrlRecord(analysisSystemId, analysisModelId, orgId, periodId, periodFormId));
		return rst;
	}

	@Override
	public ServiceResult<Object[]> batchCreateCtrlRecord(long analysisSystemId, long analysisModelId,
			List<Map<Long, Long>> listPair, String periodFormId) {
		ServiceResult<Object[]> rst = new ServiceResult<Object[]>(ResultCodeEnum.SUCCESS);
		rst.setData(PeriodServiceHelper.batchCreateCtrlRecord(analysisSystemId, analysisModelId, listPair, periodFormId));
		return rst;
	}

	@Override
	public ServiceResult<Object[]> batchCreateCtrlRecord(long analysisSystemId, long analysisModelId,
			List<Long> orgIds, List<Long> periodIds, String periodFormId) {
		ServiceResult<Object[]> rst = new ServiceResult<Object[]>(ResultCodeEnum.SUCCESS);
		// Same helper name as the pair-based overload, but it takes separate org and period lists;
		// Java picks the overload from the argument types.
		rst.setData(PeriodServiceHelper.batchCreateCtrlRecord(analysisSystemId, analysisModelId,
				orgIds, periodIds,periodFormId));
		return rst;
	}

}
