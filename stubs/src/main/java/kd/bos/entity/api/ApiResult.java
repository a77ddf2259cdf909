// Stand-in for the Kingdee Cosmic platform's ApiResult: what a web API call gave back, its data.
package kd.bos.entity.api;

public class ApiResult {

    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.data = data;
        return result;
    }

    public Object getData() {
        return data;
    }
}
