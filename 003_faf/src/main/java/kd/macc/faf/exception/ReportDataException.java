/*
 * Business exception for failures while processing report data. A plain message passes straight
 * through, while a wrapped cause gets the report-query error code and a localised message
 * embedding the cause's text.
 */
package kd.macc.faf.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 报表数据异常
 *
 */
public class ReportDataException extends KDBizException {

    private static final long serialVersionUID = -2287648983341218901L;

    public ReportDataException(String message) {
        super(message);
    }

    public ReportDataException(Throwable throwable) {
        super(throwable, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("报表数据处理失败：%s。", "ReportDataException_0", "macc-faf-common", new Object[0]), throwable.getMessage()));
    }

    /**
     * The caller's text replaces the localised prefix; the error code stays the same.
     */
    public ReportDataException(Throwable throwable, String msg) {
        super(throwable, BosErrorCode.reportQueryError, msg);
    }
}
