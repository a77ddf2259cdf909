package kd.macc.faf.algox;

import java.util.Arrays;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * 附加字段关联：左表的行原样保留，其后追加关联信息的附加字段（右表行在关联字段之后的各列，名称带关联字段前缀），
 * 右表无匹配行时附加字段为空
 */
public class FAFJoinLinkFunction extends JoinFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final int leftCount;
    private final int linkCount;

    public FAFJoinLinkFunction(RowMeta left, FAFJoinLinkInfo joinLinkInfo) {
        super.setLeftSourceRowMeta(left);
        this.leftCount = left.getFieldCount();
        Field[] linkFields = joinLinkInfo.getLinkFields();
        this.linkCount = linkFields.length;
        Field[] newFields = Arrays.copyOf(left.getFields(), leftCount + linkCount);
        for (int i = 0; i < linkCount; i++) {
            newFields[leftCount + i] = linkFields[i];
        }
        this.resultRowMeta = new RowMeta(newFields);
    }

    @Override
    public RowX join(RowX leftRow, RowX rightRow) {
        RowX newRowX = new RowX(leftCount + linkCount);
        for (int i = 0; i < leftCount; i++) {
            newRowX.set(i, leftRow.get(i));
        }
        if (rightRow != null) {
            // 右表第一列为关联字段，其后依次为附加字段
            for (int i = 0; i < linkCount && i + 1 < rightRow.size(); i++) {
                newRowX.set(leftCount + i, rightRow.get(i + 1));
            }
        }
        return newRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public RowMeta getAlgoLeftRowMeta() {
        return null;
    }

    @Override
    public RowMeta getAlgoRightRowMeta() {
        return null;
    }
}
