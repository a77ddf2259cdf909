// Stand-in for the Qing modeler API's ApiResponse: result code, message and data of a modeler call.
package com.kingdee.bos.qing.modeler.api;

public class ApiResponse<T> {

    public enum ApiCode {
        SUCCESS(0), FAIL(1);

        private final int code;

        ApiCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final int code;
    private final String message;
    private final T data;

    public ApiResponse(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
