package kd.macc.faf.exception;

import kd.bos.exception.KDBizException;

/**
 * @Description 模型升级异常
 */
public class ModelUpgradeException extends KDBizException {
    private static final long serialVersionUID = 4017432283613937458L;

    public ModelUpgradeException(String message) {
        super(message);
    }
}
