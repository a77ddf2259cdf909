package kd.macc.faf.algox;

import java.io.Serializable;

/**
 * 一对整数（如计算度量下标与其关联度量下标），可随算子序列化
 */
public class FAFIntegerEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int key;
    private final int value;

    public FAFIntegerEntry(int key, int value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }
}
