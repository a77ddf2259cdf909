/*
 * Holds the parameters for the report query service, which the caller serializes to JSON. They are
 * the model number, fixed dimension values and row filters, plus the data source number that error
 * messages name.
 */
package kd.macc.faf.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 调用bcm接口，传入参数
 */
public class BcmApiRequest implements Serializable {

	private static final long serialVersionUID = 2483288935764107990L;
	/**
	 * 模型编码
	 */
	private String modelNum;
	/**
	 * 数据源-方案维度设置完成后取值
	 */
	private Map<String, String> fixDim;
	/**
	 * 汇总表数据筛选
	 */
	private List<BcmApiFilter> filters;

    private String dataSourceNumber;

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<BcmApiFilter> getFilters() {
        // The list is created lazily, so callers can add filters without a null check. A list set
        // to null is replaced on the next read.
        if (filters == null)
            this.filters = new ArrayList<>();
        return filters;
    }

    public void setFilters(List<BcmApiFilter> filters) {
        this.filters = filters;
    }

    /**
     * 三维度没选，取数就取不到
     */
    public boolean valid() {
        // fixDim must be set before this call. Each of Year, Period and Scenario must map to a
        // non-null value, and an absent key counts as missing.
        if (fixDim.get("Year") == null) {
            return false;
        }
        if (fixDim.get("Period") == null) {
            return false;
        }
        if (fixDim.get("Scenario") == null) {
            return false;
        }
        return true;
    }

    public void setDataSourceNumber(String number) {
        this.dataSourceNumber = number;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }
}
