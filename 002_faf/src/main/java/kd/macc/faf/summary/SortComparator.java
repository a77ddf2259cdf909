package kd.macc.faf.summary;

import java.io.Serializable;
import java.util.Comparator;

import kd.bos.algox.RowX;

/**
 * 按排序字段（期间号）升序排行，空值在前
 */
public class SortComparator implements Comparator<RowX>, Serializable {

    private static final long serialVersionUID = 1L;

    private final int orderIndex;

    public SortComparator(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    @Override
    public int compare(RowX o1, RowX o2) {
        return Comparator.nullsFirst(Comparator.<Integer>naturalOrder())
                .compare(o1.getInteger(orderIndex), o2.getInteger(orderIndex));
    }
}
