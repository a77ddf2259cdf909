// Stand-in for the Kingdee Cosmic platform's ServiceResult: a microservice's result code, message and data.
package kd.bos.mservice.result;

public class ServiceResult<T> {

    private Object code;
    private String message;
    private T data;

    public ServiceResult() {
    }

    public ServiceResult(Object code) {
        this.code = code;
    }

    public Object getCode() {
        return code;
    }

    public void setCode(Object code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == null || "SUCCESS".equals(String.valueOf(code));
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
