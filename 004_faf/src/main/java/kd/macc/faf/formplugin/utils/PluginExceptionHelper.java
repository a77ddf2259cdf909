/*
 * Routes plugin exceptions either into a thrown business exception or onto a form notification,
 * optionally logging them first; the overloads without a flag always log.
 */
package kd.macc.faf.formplugin.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 异常帮助类，用于插件中异常的抛出或显示。
 */
public final class PluginExceptionHelper {

    private static final Log logger = LogFactory.getLog(PluginExceptionHelper.class);

    public static void throwKDBizException(Exception e) {
        throwKDBizException(e, true);
    }

    /**
     * 将异常包装为业务异常。
     *
     * @param e        待处理的异常。
     * @param logError 是否打印错误消息至日志。
     */
    public static void throwKDBizException(Exception e, boolean logError) {
        // A null exception is ignored, so the call returns normally without throwing.
        if (e == null) {
            return;
        }
        if (logError) {
            logger.error(e.getMessage(), e);
        }
        // Business exceptions pass through unchanged; any other exception is wrapped as the cause
        // of a new one whose message is the localized unknown-exception text with its own message
        // filled in.
        if (e instanceof KDBizException) {
            throw (KDBizException) e;
        }
        String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "PluginExceptionHelper_0", "macc-faf-formplugin", new Object[0]), e.getMessage());
        throw new KDBizException(e, new ErrorCode("", errorMessage), new Object[0]);
    }

    public static void showExceptionTip(Exception e, IFormView view) {
        showExceptionTip(e, view, true);
    }

    /**
     * 在界面显示异常信息
     *
     * @param e        待处理的异常。
     * @param view     当前界面。
     * @param logError 是否打印错误消息至日志。
     */
    public static void showExceptionTip(Exception e, IFormView view, boolean logError) {
        // Nothing is logged or shown when either the exception or the view is null.
        if (e == null || view == null) {
            return;
        }
        if (logError) {
            logger.error(e.getMessage(), e);
        }
        // Business exceptions appear as a tip carrying their own message; all others appear as an
        // error notification with the unknown-exception text.
        if (e instanceof KDBizException) {
            view.showTipNotification(e.getMessage());
        } else {
            String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "PluginExceptionHelper_0", "fi-pa-formplugin", new Object[0]), e.getMessage());
            view.showErrorNotification(errorMessage);
        }
    }
}
