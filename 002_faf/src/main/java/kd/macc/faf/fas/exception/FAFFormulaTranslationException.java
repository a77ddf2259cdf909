package kd.macc.faf.fas.exception;

import kd.bos.exception.KDBizException;

/**
 * 指标公式翻译（编码转名称、格式化）失败
 */
public class FAFFormulaTranslationException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public FAFFormulaTranslationException(String message) {
        super(message);
    }
}
