package kd.macc.faf.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 调用bcm接口的筛选条件：维度编码、成员取值范围（见 BCMMemberScopeEnum）与成员编码
 */
public class BcmApiFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dim;
    private String scope;
    private List<String> val = new ArrayList<>();

    public BcmApiFilter() {
    }

    public BcmApiFilter(String dim, String scope) {
        this.dim = dim;
        this.scope = scope;
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public List<String> getVal() {
        return val;
    }

    public void setVal(List<String> val) {
        this.val = val;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BcmApiFilter)) {
            return false;
        }
        BcmApiFilter that = (BcmApiFilter) o;
        return Objects.equals(dim, that.dim) && Objects.equals(scope, that.scope) && Objects.equals(val, that.val);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dim, scope, val);
    }
}
