package kd.macc.faf.management.bo.result;

/**
 * 任务请求参数校验结果
 */
public class ParamCheckResult {

    private final boolean valid;

    private final String errorMessage;

    private ParamCheckResult(boolean valid, String errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public static ParamCheckResult of(boolean valid, String errorMessage) {
        return new ParamCheckResult(valid, errorMessage);
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
