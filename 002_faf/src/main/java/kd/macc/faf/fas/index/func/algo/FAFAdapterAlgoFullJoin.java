package kd.macc.faf.fas.index.func.algo;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.index.func.FAFJoinFunction;

/**
 * algo 的全连接按 x 包的口径关联（FAFJoinFunction）合并：左边全部字段、右边字段（分组字段改名避免重名）选出后，
 * 每行拆回左右两行交给 FAFJoinFunction，得到“分组字段（左空取右） + 左其余字段 + 右其余字段”。
 */
public class FAFAdapterAlgoFullJoin implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String RIGHT_PREFIX = "right_";

    private final FAFJoinFunction joinFunction;
    private final String[] leftSelect;
    private final String[] rightSelect;

    public FAFAdapterAlgoFullJoin(RowMeta left, RowMeta right, String[] grouper) {
        this.joinFunction = new FAFJoinFunction(left, right, grouper);
        this.leftSelect = left.getFieldNames();
        this.rightSelect = right.getFieldNames();
        for (int i = 0; i < grouper.length; i++) {
            rightSelect[i] = rightSelect[i] + " as " + RIGHT_PREFIX + rightSelect[i];
        }
    }

    public String[] getLeftSelect() {
        return leftSelect;
    }

    public String[] getRightSelect() {
        return rightSelect;
    }

    /**
     * @param values 全连接后的一行：左边字段接右边字段
     * @return 合并后的一行，按 getResultRowMeta
     */
    Object[] join(Object[] values) {
        RowX left = new RowX(Arrays.copyOfRange(values, 0, leftSelect.length));
        RowX right = new RowX(Arrays.copyOfRange(values, leftSelect.length, leftSelect.length + rightSelect.length));
        return FAFAdapterAlgoMapFunction.values(joinFunction.join(left, right), getResultRowMeta().getFieldCount());
    }

    RowMeta getResultRowMeta() {
        return joinFunction.getResultRowMeta();
    }
}
