package kd.macc.faf.fas.index.model;

import java.io.Serializable;

/**
 * 时间维度处理：需要时把结果集中的日期时间字段截成日期（见 FAFDateTimeToDateMapFunction）
 */
public class FAFDateProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean needProcess;

    public boolean needProcess() {
        return needProcess;
    }

    public void setNeedProcess(boolean needProcess) {
        this.needProcess = needProcess;
    }
}
