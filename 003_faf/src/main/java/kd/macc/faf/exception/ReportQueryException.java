/*
 * Business exception for failed report queries. A plain message passes straight through, while a
 * wrapped cause gets the report-query error code and a localised message embedding the cause's
 * text.
 */
package kd.macc.faf.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 报表查询异常
 *
 */
public class ReportQueryException extends KDBizException {

    private static final long serialVersionUID = 4169985733293439097L;

    public ReportQueryException(String message) {
        super(message);
    }

    public ReportQueryException(Throwable throwable) {
        super(throwable, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("报表查询失败：%s", "ReportQueryException_0", "macc-faf-common", new Object[0]), throwable.getMessage()));
    }

    /**
     * The caller's text replaces the localised prefix; the error code stays the same.
     */
    public ReportQueryException(Throwable throwable, String msg) {
        super(throwable, BosErrorCode.reportQueryError, msg);
    }
}
