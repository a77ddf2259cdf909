/*
 * Business exception for a failed hyperlink jump. Callers either give a ready message, or wrap a
 * cause, which attaches the report-query error code and a localised message.
 */
package kd.macc.faf.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 链接跳转异常
 *
 */
public class HyperLinkClickException extends KDBizException {

    private static final long serialVersionUID = -2287648983341218901L;

    public HyperLinkClickException(String message) {
        super(message);
    }

    public HyperLinkClickException(Throwable throwable) {
        // The cause's getMessage() text is inserted after the localised prefix, so a cause without
        // a message shows "null" there.
        super(throwable, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("链接跳转失败：%s", "HyperLinkClickException_0", "macc-faf-common", new Object[0]), throwable.getMessage()));
    }

    public HyperLinkClickException(Throwable throwable, String msg) {
        super(throwable, BosErrorCode.reportQueryError, msg);
    }
}
