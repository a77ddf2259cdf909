package kd.macc.faf.dataquery.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 汇总数据查询结果：成功时带总行数、列和缓存数据集的 id，失败时带错误码和信息
 */
public class DataQueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SUCCESS_CODE = "0";
    public static final String FAIL_CODE = "1";

    private boolean success;
    private String code;
    private String message;
    private int total;
    private List<DataColumn> columns;
    private String dataCacheId;

    public static DataQueryResult success() {
        DataQueryResult result = new DataQueryResult();
        result.success = true;
        result.code = SUCCESS_CODE;
        return result;
    }

    public static DataQueryResult fail(String message) {
        return fail(FAIL_CODE, message);
    }

    public static DataQueryResult fail(String code, String message) {
        DataQueryResult result = new DataQueryResult();
        result.success = false;
        result.code = code;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<DataColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<DataColumn> columns) {
        this.columns = columns;
    }

    public String getDataCacheId() {
        return dataCacheId;
    }

    public void setDataCacheId(String dataCacheId) {
        this.dataCacheId = dataCacheId;
    }
}
