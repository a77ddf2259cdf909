package kd.macc.faf.management.bo.result;

/**
 * 任务管理处理结果：结果码（见 TaskResultCodeEnum）、错误信息及返回数据
 */
public class TaskManagementResult {

    private String code;

    private String errorMessage;

    private Object data;

    private TaskManagementResult(String code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public static TaskManagementResult of(String code, String errorMessage) {
        return new TaskManagementResult(code, errorMessage);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
